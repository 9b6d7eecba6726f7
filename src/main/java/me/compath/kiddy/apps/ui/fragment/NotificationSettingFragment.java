/*
 * Builds a notification settings screen for the family context given to getInstance. It shows one
 * cell per user-setting type for the current user and one cell per family object. Both lists are
 * rebuilt on each resume, and each container is cleared first so repeated resumes do not duplicate
 * cells. With a null context both lists are skipped.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.widget.LinearLayout;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.widget.NotificationSettingFamilyActivityCell;
import me.compath.kiddy.apps.ui.widget.NotificationSettingUserCell;
import me.compath.kiddy.apps.util.EnvironmentUtils;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_notification_setting)
public class NotificationSettingFragment extends BaseFragment {

    @SuppressWarnings("unused")
    private static final String TAG = NotificationSettingFragment.class.getCanonicalName();

    @ViewById(R.id.notification_user_settings_wrap)
    protected LinearLayout userSettingsWrap;

    @ViewById(R.id.notification_family_activity_settings_wrapttings_wrap)
    protected LinearLayout familyActivitySettingsWrap;

    FamilyContext familyContext;

    /**
     * The context is set on the instance as a plain field, so a fragment recreated by the system
     * has a null familyContext and onResume then skips both lists.
     */
    public static NotificationSettingFragment getInstance(FamilyContext familyContext) {
        NotificationSettingFragment notificationSettingFragment = new NotificationSettingFragment_();
        notificationSettingFragment.familyContext = familyContext;
        return notificationSettingFragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.getSupportActionBar().setTitle(activity.getString(R.string.notification_setting_title));

        if (familyContext != null) {
            updateUserSettings();
            updateFamilyActivitySettings();
        }
    }

    @UiThread
    protected void updateUserSettings() {
        User currentUser = familyContext.getCurrentUser();
        if (currentUser != null) {
            userSettingsWrap.removeAllViews();

            // Each enum type gets a cell except the magazine type outside a Japanese environment;
            // for example, with four types a non-Japanese device shows three cells.
            for (NotificationSettingUserCell.Type type : NotificationSettingUserCell.Type.values()) {
                if (!EnvironmentUtils.isJapanese()
                        && type == NotificationSettingUserCell.Type.KIDDY_MAGAZINE) {
                    continue;
                }
                NotificationSettingUserCell cell = NotificationSettingUserCell.getInstance(activity);
                cell.bind(currentUser, type);
                userSettingsWrap.addView(cell);
            }
        }
    }

    @UiThread
    protected void updateFamilyActivitySettings() {
        // Cleared first because this runs on every resume; a family with no objects leaves the
        // container empty.
        familyActivitySettingsWrap.removeAllViews();

        for (FamilyContext.FamilyObject obj : familyContext.getFamilyObjects()) {
            NotificationSettingFamilyActivityCell cell = NotificationSettingFamilyActivityCell.getInstance(activity);
            cell.bind(obj);
            familyActivitySettingsWrap.addView(cell);
        }
    }
}
