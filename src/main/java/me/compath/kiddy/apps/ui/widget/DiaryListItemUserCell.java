/*
 * Shows one user's photo and name in the diary member strip and keeps the user, so a tap on the
 * photo can open that user's profile. Instances come from getInstance, whose generated subclass
 * inflates the layout and binds the views and the click handler. bind has to run before any tap,
 * because showUser relies on the stored user.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.UserProfileActivity;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

/**
 * One family member (photo and name) in the diary header's member strip; tapping the photo opens
 * the member's profile.
 */
@EViewGroup(R.layout.diary_list_item_member_cell)
public class DiaryListItemUserCell extends RelativeLayout {
  private static final String TAG = DiaryListItemUserCell.class
      .getCanonicalName();

  public static DiaryListItemUserCell getInstance(Context context) {
    // build inflates the layout and injects the fields; the plain constructors leave the @ViewById
    // fields unset.
    return DiaryListItemUserCell_.build(context);
  }

  @ViewById(R.id.diary_list_item_member_cell_image_photo)
  protected ImageButton imagePhoto;

  @ViewById(R.id.diary_list_item_member_cell_text_name)
  protected TextView textName;

  @App
  protected KiddyApplication application;

  private User user;

  public DiaryListItemUserCell(Context context) {
    super(context);
  }

  public DiaryListItemUserCell(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * A blank display name shows the "my empty name" label for the current user and nothing for
   * others.
   */
  public void bind(User user) {
    // This is kept for showUser; a cell reused for another user has to be bound again, or the tap
    // opens the old profile.
    this.user = user;
    user.bindImage(imagePhoto);
    if (StringUtils.isNotBlank(user.getDisplayName())) {
      textName.setText(user.getDisplayName());
    } else if (PreferenceUtils.getUserId() == user.getId()) {
      textName.setText(getContext().getString(R.string.my_empty_user_name));
    } else {
      // The text is cleared explicitly, so a reused cell does not keep the previous user's name.
      textName.setText("");
    }
  }

  @Click(R.id.diary_list_item_member_cell_image_photo)
  public void showUser() {
    UserProfileActivity.start(getContext(), user);
  }
}
