/*
 * Wires DialogSwitchFamilyItemLayout. Construction registers the row with a notifier of its own
 * and fetches the application object. build, or the framework's onFinishInflate, inflates the
 * layout into the row once. The notifier then calls onViewChanged to set badge, familyName and
 * radioButton by id. No listeners are attached here.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DialogSwitchFamilyItemLayout_ extends DialogSwitchFamilyItemLayout implements HasViews, OnViewChangedListener { private boolean alreadyInflated_ = false;

   private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


   public DialogSwitchFamilyItemLayout_(Context context) {
      super(context);
      init_();
   }

   public DialogSwitchFamilyItemLayout_(Context context, AttributeSet attrs) {
      super(context, attrs);
      init_();
   }

   /**
    * Calls onFinishInflate by hand so a row made in code gets its views before it is returned.
    */
   public static DialogSwitchFamilyItemLayout build(Context context) {
      DialogSwitchFamilyItemLayout_ instance = new DialogSwitchFamilyItemLayout_(context);
      instance.onFinishInflate();
      return instance;
   }

   @Override
   public void onFinishInflate() {
      // The flag stops a second inflation if onFinishInflate runs again, for example from both
      // build and the framework.
      if (!alreadyInflated_) {
         alreadyInflated_ = true;
         inflate(getContext(), R.layout.dialog_switch_family_item_layout, this);
         onViewChangedNotifier_.notifyViewChanged(this);
      }
      super.onFinishInflate();
   }

   private void init_() {
      // Registration happens while this row's notifier is swapped in, and the previous notifier is
      // put back afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      application = KiddyApplication_.getInstance();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
   }

   public static DialogSwitchFamilyItemLayout build(Context context, AttributeSet attrs) {
      DialogSwitchFamilyItemLayout_ instance = new DialogSwitchFamilyItemLayout_(context, attrs);
      instance.onFinishInflate();
      return instance;
   }

   @Override
   public void onViewChanged(HasViews hasViews) {
      // Each field is filled from the inflated layout. A missing id leaves that field null, and
      // the parent's setters would then throw NullPointerException.
      badge = (TextView) hasViews.findViewById(R.id.badge);
      familyName = (TextView) hasViews.findViewById(R.id.family_name);
      radioButton = (RadioButton) hasViews.findViewById(R.id.radio_button);
   }

}
