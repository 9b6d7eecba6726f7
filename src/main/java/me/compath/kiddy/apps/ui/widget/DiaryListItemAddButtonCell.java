/*
 * Reuses the member cell layout as an add-member tile. Once the views are set, afterViews clears
 * the image button's background and shows an add image, and tapping the button opens an
 * AddMemberDialog.
 */
package me.compath.kiddy.apps.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.ui.dialog_fragment.AddMemberDialog;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.diary_list_item_member_cell)
public class DiaryListItemAddButtonCell extends RelativeLayout {
  private static final String TAG = DiaryListItemAddButtonCell.class
      .getCanonicalName();

  public static DiaryListItemAddButtonCell getInstance(Context context) {
    return DiaryListItemAddButtonCell_.build(context);
  }

  @ViewById(R.id.diary_list_item_member_cell_image_photo)
   protected ImageButton imagePhoto;

  @ViewById(R.id.diary_list_item_member_cell_text_name)
  protected TextView textName;

  @App
  protected KiddyApplication application;

  public DiaryListItemAddButtonCell(Context context) {
    super(context);
  }

  public DiaryListItemAddButtonCell(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Runs from onViewChanged once the fields are set. The background is cleared so only the add
   * image shows on the button.
   */
  @AfterViews
  protected void afterViews() {
     UiUtils.setBackground(imagePhoto, null);
     imagePhoto.setImageResource(R.drawable.btn_add_member_squere);
  }

  /**
   * Casts the context to Activity to get its fragment manager, so the cell must be built with an
   * Activity context; any other context throws ClassCastException. The dialog is shown with no
   * tag.
   */
  @Click(R.id.diary_list_item_member_cell_image_photo)
  public void showAddDialog() {
    AddMemberDialog dialogFragment = AddMemberDialog.newInstance();
    dialogFragment.show(((Activity) getContext()).getFragmentManager(),
        null);
  }

}
