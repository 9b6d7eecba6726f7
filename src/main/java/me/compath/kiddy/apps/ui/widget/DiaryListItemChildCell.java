package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.ui.activity.ChildActivity;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * One child (photo and name) in the diary header's child strip; tapping the photo opens the child
 * screen in view mode.
 */
@EViewGroup(R.layout.diary_list_item_member_cell)
public class DiaryListItemChildCell extends RelativeLayout {
  private static final String TAG = DiaryListItemChildCell.class
      .getCanonicalName();

  public static DiaryListItemChildCell getInstance(Context context) {
    return DiaryListItemChildCell_.build(context);
  }

  @ViewById(R.id.diary_list_item_member_cell_image_photo)
  protected ImageButton imagePhoto;

  @ViewById(R.id.diary_list_item_member_cell_text_name)
  protected TextView textName;

  @App
  protected KiddyApplication application;

  private Child child;

  public DiaryListItemChildCell(Context context) {
    super(context);
  }

  public DiaryListItemChildCell(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Must be called on an instance from getInstance, so the view fields are bound.
   */
  public void bind(Child child) {
    this.child = child;
    child.bindImage(imagePhoto);
    textName.setText(child.getDisplayName());
  }

  @Click(R.id.diary_list_item_member_cell_image_photo)
  public void showChild() {
    ChildActivity.start(getContext(), child, "view");
  }
}
