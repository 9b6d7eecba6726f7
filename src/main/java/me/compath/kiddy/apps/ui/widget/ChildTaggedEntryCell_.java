/*
 * Supplies ChildTaggedEntryCell's views. Construction registers the cell with a notifier of its
 * own and fetches the application object. build, or the framework's onFinishInflate after XML
 * inflation, then inflates the layout into the cell. The notifier calls onViewChanged, which looks
 * up imageFrame and imagePhoto by id and hooks a click on the view with the showEntry id to that
 * method.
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
public final class ChildTaggedEntryCell_ extends ChildTaggedEntryCell implements HasViews, OnViewChangedListener {   private boolean alreadyInflated_ = false;

   /**
    * The notifier belongs to this instance, so only this cell is told when its views are found.
    */
   private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


   public ChildTaggedEntryCell_(Context context) {
      super(context);
      init_();
   }

   public ChildTaggedEntryCell_(Context context, AttributeSet attrs) {
      super(context, attrs);
      init_();
   }

   /**
    * Calls onFinishInflate by hand because a cell made in code never gets that callback from XML
    * inflation.
    */
   public static ChildTaggedEntryCell build(Context context) {
      ChildTaggedEntryCell_ instance = new ChildTaggedEntryCell_(context);
      instance.onFinishInflate();
      return instance;
   }

   @Override
   public void onFinishInflate() {
      // The flag makes inflation happen once, whether the call comes from build or from the
      // framework.
      if (!alreadyInflated_) {
         alreadyInflated_ = true;
         inflate(getContext(), R.layout.child_tagged_entry_cell, this);
         onViewChangedNotifier_.notifyViewChanged(this);
      }
      super.onFinishInflate();
   }

   private void init_() {
      // The cell's own notifier is active only while registering, and the previous one is restored
      // so other views being set up keep theirs.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      application = KiddyApplication_.getInstance();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
   }

   public static ChildTaggedEntryCell build(Context context, AttributeSet attrs) {
      ChildTaggedEntryCell_ instance = new ChildTaggedEntryCell_(context, attrs);
      instance.onFinishInflate();
      return instance;
   }

   @Override
   public void onViewChanged(HasViews hasViews) {
      imageFrame = (ImageView) hasViews.findViewById(R.id.child_tagged_entry_cell_image_frame);
      imagePhoto = (ImageView) hasViews.findViewById(R.id.child_tagged_entry_cell_image_photo);
      View view_diary_list_cell_image_photo = hasViews.findViewById(R.id.diary_list_cell_image_photo);
      // The click view is looked up by id without storing it in a field. If the layout lacks it,
      // no handler is attached.
      if (view_diary_list_cell_image_photo!= null) {
         view_diary_list_cell_image_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view_diary_list_cell_image_photo) {
               ChildTaggedEntryCell_.this.showEntry();
            }
         });
      }
   }

}
