/*
 * Wires DiaryListItemAddButtonCell. Construction registers the cell with a notifier of its own and
 * fetches the application object. build, or the framework's onFinishInflate, inflates the member
 * cell layout once. onViewChanged then binds textName and imagePhoto, ties the button's click to
 * showAddDialog and finishes by calling afterViews.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * generated file
 */
public final class DiaryListItemAddButtonCell_ extends DiaryListItemAddButtonCell implements HasViews, OnViewChangedListener {   private boolean alreadyInflated_ = false;

   /**
    * The notifier belongs to this instance, so view lookups are reported to this cell only.
    */
   private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


   public DiaryListItemAddButtonCell_(Context context) {
      super(context);
      init_();
   }

   public DiaryListItemAddButtonCell_(Context context, AttributeSet attrs) {
      super(context, attrs);
      init_();
   }

   /**
    * Calls onFinishInflate by hand because a cell made in code never gets that callback from XML
    * inflation.
    */
   public static DiaryListItemAddButtonCell build(Context context) {
      DiaryListItemAddButtonCell_ instance = new DiaryListItemAddButtonCell_(context);
      instance.onFinishInflate();
      return instance;
   }

   @Override
   public void onFinishInflate() {
      // The flag makes inflation and the view callback happen once per cell.
      if (!alreadyInflated_) {
         alreadyInflated_ = true;
         inflate(getContext(), R.layout.diary_list_item_member_cell, this);
         onViewChangedNotifier_.notifyViewChanged(this);
      }
      super.onFinishInflate();
   }

   private void init_() {
      // This cell's notifier is active only during registration, and the earlier one is restored
      // for other views being set up.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      application = KiddyApplication_.getInstance();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
   }

   public static DiaryListItemAddButtonCell build(Context context, AttributeSet attrs) {
      DiaryListItemAddButtonCell_ instance = new DiaryListItemAddButtonCell_(context, attrs);
      instance.onFinishInflate();
      return instance;
   }

   @Override
   public void onViewChanged(HasViews hasViews) {
      textName = (TextView) hasViews.findViewById(R.id.diary_list_item_member_cell_text_name);
      imagePhoto = (ImageButton) hasViews.findViewById(R.id.diary_list_item_member_cell_image_photo);
      // The click handler is attached only when the layout holds the button.
      if (imagePhoto != null) {
         imagePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
               DiaryListItemAddButtonCell_.this.showAddDialog();
            }
         });
      }
      // Called after both fields are assigned, because afterViews works on imagePhoto.
      afterViews();
   }

}
