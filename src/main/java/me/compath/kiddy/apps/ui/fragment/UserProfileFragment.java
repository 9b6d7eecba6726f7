/*
 * Shows one user's photo, name, birthday and role. The user comes in as a Parcelable argument and
 * is saved across recreation under "user". update() runs on every resume, so returning to the
 * screen redraws it from the held user. The change button appears only on the current user's own
 * profile; it opens ProfileActivity and closes this screen.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.ProfileActivity;
import me.compath.kiddy.apps.util.DateUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_user_profile)
public class UserProfileFragment extends BaseFragment {
    public static UserProfileFragment getInstance(User user) {
        UserProfileFragment f = new UserProfileFragment_();

        Bundle args = new Bundle();
        args.putParcelable("user", user);
        f.setArguments(args);

        return f;
    }

    private static final String TAG = UserProfileFragment.class.getCanonicalName();

    @FragmentArg("user")
    protected User user;

    @ViewById(R.id.user_profile_image_photo)
    protected ImageButton imagePhoto;

    @ViewById(R.id.user_profile_text_name)
    protected TextView textName;

    @ViewById(R.id.user_profile_text_birthday)
    protected TextView textBirthday;

    @ViewById(R.id.user_profile_text_role)
    protected TextView textRole;

    @ViewById(R.id.user_profile_button_change)
    protected ImageButton changeButton;

    @App
    protected KiddyApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = UiUtils.restoreStateParcelable(savedInstanceState, "user", user);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(R.string.user_profile_title);
        // Sets the title and redraws on each resume, not only on first display.
        update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("user", user);
    }

    @UiThread
    protected void update() {
        user.bindImage(imagePhoto);
        // A name that is null, empty or whitespace falls back to a placeholder, but only for the
        // signed-in user, matched by comparing ids with ==. For anyone else the name view keeps
        // whatever text it had.
        if (StringUtils.isNotBlank(user.getDisplayName())) {
            textName.setText(user.getDisplayName());
        } else if (PreferenceUtils.getUserId() == user.getId()) {
            // 登録途中でログアウトしたときとかなんか対処が必要
            textName.setText(application.getString(R.string.my_empty_user_name));
        }
        textBirthday.setText(DateUtils.getBirthdayString(activity, user.getBirthday()));

        // Roles other than these three leave textRole unchanged.
        switch (user.getUserRole()) {
        case ADMIN:
            textRole.setText(activity.getString(R.string.user_role_admin));
            break;
        case CAN_POST:
            textRole.setText(activity.getString(R.string.user_role_can_post));
            break;
        case CAN_VIEW:
            textRole.setText(activity.getString(R.string.user_role_can_view));
            break;
        }

        // Only the current user's own profile offers the change button.
        if (user.getId() == FamilyContext.getInstance().getCurrentUser().getId()) {
            changeButton.setVisibility(View.VISIBLE);
        } else {
            changeButton.setVisibility(View.GONE);
        }
    }

    @Click(R.id.user_profile_button_change)
    protected void changeAction() {
        ProfileActivity.start(activity);
        activity.finish();
    }
}
