/*
 * One row in a family-switching dialog, with a name, a count badge and a radio button. Checkable
 * is implemented by passing isChecked and setChecked through to the radio button, so a list that
 * manages checked rows drives the button directly. toggle is left empty. The setters use the view
 * fields, so the row must come from getInstance, which returns the subclass that inflates and
 * binds them.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.dialog_switch_family_item_layout)
public class DialogSwitchFamilyItemLayout extends LinearLayout implements Checkable {
  private static final String TAG = DialogSwitchFamilyItemLayout.class.getCanonicalName();

  public static DialogSwitchFamilyItemLayout getInstance(Context context) {
    return DialogSwitchFamilyItemLayout_.build(context);
  }

  @ViewById(R.id.family_name)
  protected TextView familyName;

  @ViewById(R.id.badge)
  protected TextView badge;

  @ViewById(R.id.radio_button)
  protected RadioButton radioButton;

  @App
  protected KiddyApplication application;

  public DialogSwitchFamilyItemLayout(Context context) {
    super(context);
  }

  public DialogSwitchFamilyItemLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setFamilyName(String name) {
    familyName.setText(name);
  }

  /**
   * Shows the count only when it is positive. For example, 3 shows "3", while 0 or any negative
   * value hides the badge with GONE, so it takes no space.
   */
  public void setBadgeNumber(long badge) {
    if (badge > 0) {
      this.badge.setVisibility(View.VISIBLE);
      this.badge.setText(String.valueOf(badge));
    } else {
      this.badge.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean isChecked() {
    // The checked state lives only in the radio button; the row keeps no flag of its own.
    return radioButton.isChecked();
  }

  @Override
  public void setChecked(boolean checked) {
    radioButton.setChecked(checked);
  }

  @Override
  public void toggle() {
    // do nothing
  }
}
