/*
 * A member row in the family diary screen for one user, showing their photo and name and opening a
 * screen for them on tap. The current user without a display name gets a placeholder label and, on
 * tap, the registration flow; everyone else opens the user profile. Binding works like the other
 * member cells: immediately on the caller's thread or through the UI-thread update.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.NewAccountActivity;
import me.compath.kiddy.apps.ui.activity.UserProfileActivity;
import me.compath.kiddy.apps.ui.fragment.NewAccountFragment;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EViewGroup(R.layout.family_diary_member_cell)
public class FamilyDiaryMemberUserCell extends LinearLayout {
	@SuppressWarnings("unused")
	private static final String TAG = FamilyDiaryMemberUserCell.class.getCanonicalName();

	public static FamilyDiaryMemberUserCell getInstance(final Context context) {
		return FamilyDiaryMemberUserCell_.build(context);
	}

	@App
	protected KiddyApplication application;

	@ViewById(R.id.family_diary_member_cell_photo)
	protected ImageView imagePhoto;
	@ViewById(R.id.family_diary_member_cell_member_name)
	protected TextView userName;

	private User user;

	public FamilyDiaryMemberUserCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FamilyDiaryMemberUserCell(Context context) {
		super(context);
	}

	public void bind(final User user) {
		bind(user, true);
	}

	public void bind(final User user, final boolean updateImmediate) {
		this.user = user;
		if (updateImmediate) {
			updateImmediate();
		} else {
			update();
		}
	}

	@UiThread
	protected void update() {
		updateImmediate();
	}

	/**
	 * Name choice: a non-blank display name wins; otherwise, if the id matches the stored user id,
	 * the "my empty name" string is shown; for any other nameless user the text is left as it was.
	 */
	protected void updateImmediate() {
		user.bindImage(imagePhoto);
		if (StringUtils.isNotBlank(user.getDisplayName())) {
			userName.setText(user.getDisplayName());
		} else if (PreferenceUtils.getUserId() == user.getId()) {
			userName.setText(getContext().getString(R.string.my_empty_user_name));
		}
	}

	@Click(R.id.family_diary_member_cell_context)
	public void showUser() {
		// The same two checks as the label decide the target: only the current user with a blank
		// name goes to registration with the REGISTER account type.
		if (PreferenceUtils.getUserId() == user.getId() && StringUtils.isBlank(user.getDisplayName())) {
			NewAccountActivity.start(getContext(), NewAccountFragment.AccountType.REGISTER, user);
		} else {
			UserProfileActivity.start(getContext(), user);
		}
	}
}
