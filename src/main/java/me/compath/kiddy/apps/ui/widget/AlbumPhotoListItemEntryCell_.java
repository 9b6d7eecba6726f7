/*
 * Gives AlbumPhotoListItemEntryCell its views. Construction registers the cell with a notifier of
 * its own and fetches the application object. build, or the framework's onFinishInflate after XML
 * inflation, then inflates the layout into the cell. The notifier calls onViewChanged, which looks
 * up imgBadge and imagePhoto by id and ties the photo's click and long click to the parent's
 * handlers.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * generated file
 */
public final class AlbumPhotoListItemEntryCell_ extends AlbumPhotoListItemEntryCell implements HasViews, OnViewChangedListener {   private boolean alreadyInflated_ = false;

   /**
    * The notifier belongs to this instance, so view lookups are reported to this cell only.
    */
   private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


   public AlbumPhotoListItemEntryCell_(Context context) {
      super(context);
      init_();
   }

   public AlbumPhotoListItemEntryCell_(Context context, AttributeSet attrs) {
      super(context, attrs);
      init_();
   }

   /**
    * Calls onFinishInflate by hand because a cell made in code never gets that callback from XML
    * inflation.
    */
   public static AlbumPhotoListItemEntryCell build(Context context) {
      AlbumPhotoListItemEntryCell_ instance = new AlbumPhotoListItemEntryCell_(context);
      instance.onFinishInflate();
      return instance;
   }

   @Override
   public void onFinishInflate() {
      // The flag makes inflation happen once, whether onFinishInflate comes from build or from the
      // framework.
      if (!alreadyInflated_) {
         alreadyInflated_ = true;
         inflate(getContext(), R.layout.album_photo_list_item_entry_cell, this);
         onViewChangedNotifier_.notifyViewChanged(this);
      }
      super.onFinishInflate();
   }

   private void init_() {
      // Swaps in this cell's notifier only while registering, so the registration lands on it. The
      // previous notifier is then put back, so other views being set up keep theirs.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      application = KiddyApplication_.getInstance();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
   }

   public static AlbumPhotoListItemEntryCell build(Context context, AttributeSet attrs) {
      AlbumPhotoListItemEntryCell_ instance = new AlbumPhotoListItemEntryCell_(context, attrs);
      instance.onFinishInflate();
      return instance;
   }

   @Override
   public void onViewChanged(HasViews hasViews) {
      imgBadge = (ImageView) hasViews.findViewById(R.id.album_photo_list_cell_badge_back);
      imagePhoto = (ImageView) hasViews.findViewById(R.id.album_photo_list_cell_image_photo);
      // Listeners are set only when the layout holds the photo view.
      if (imagePhoto != null) {
         imagePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
               AlbumPhotoListItemEntryCell_.this.onClick();
            }
         });
         imagePhoto.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
               AlbumPhotoListItemEntryCell_.this.onLongClick();
               // Returning true consumes the long press, so the plain click handler does not also
               // run when the finger lifts.
               return true;
            }
         });
      }
   }

}
