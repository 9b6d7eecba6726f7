/*
 * A section header in the family diary member list whose label depends on a user role. Binding a
 * role sets the label from one of three string resources, either at once or through the UI-thread
 * update. It shares its layout with the child section header.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.User;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.family_diary_member_section)
public class FamilyDiaryMemberUserSection extends LinearLayout {
    @SuppressWarnings("unused")
    private static final String TAG = FamilyDiaryMemberUserSection.class.getCanonicalName();

    public static FamilyDiaryMemberUserSection getInstance(final Context context) {
        return FamilyDiaryMemberUserSection_.build(context);
    }

    @App
    protected KiddyApplication application;

    @ViewById(R.id.family_diary_member_section_name)
    protected TextView sectionName;

    /**
     * Must be set by bind before any update runs, since the switch in getSectionString reads it.
     */
    private User.UserRole userRole;

    public FamilyDiaryMemberUserSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FamilyDiaryMemberUserSection(Context context) {
        super(context);
    }

    public void bind(final User.UserRole userRole) {
        bind(userRole, true);
    }

    public void bind(final User.UserRole userRole, final boolean updateImmediate) {
        this.userRole = userRole;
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

    protected void updateImmediate() {
        sectionName.setText(getSectionString());
    }


    /**
     * Maps each role to its label: ADMIN to the admin string, CAN_POST to the author string,
     * CAN_VIEW to the subscriber string; a null role makes the switch throw a
     * NullPointerException.
     */
    private String getSectionString() {
        switch (userRole) {
            case ADMIN:
                return getContext().getString(R.string.manage_family_diary_user_section_name_admin);
            case CAN_POST:
                return getContext().getString(R.string.manage_family_diary_user_section_name_author);
            case CAN_VIEW:
                return getContext().getString(R.string.manage_family_diary_user_section_name_subscriber);
            // Any other role value gives no text.
            default:
                return null;

        }
    }
}
