/*
 * Row for one of two user notification flags, chosen by Type. bind stores the user and the type,
 * then fills the label and switch either right away or through update on the UI thread. Toggling
 * writes the new value into the matching User flag and sends that user through
 * UsersCommand.updateNotificationSetting. The callbacks log the result and change nothing else.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.UsersCommand;
import me.compath.kiddy.apps.model.User;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.notification_setting_user_setting_cell)
public class NotificationSettingUserCell extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = NotificationSettingUserCell.class.getCanonicalName();
    @ViewById(R.id.user_notification_setting_name)
    protected TextView settingName;
    @ViewById(R.id.user_notification_setting_switch)
    protected Switch settingSwitch;
    private User user;

    /**
     * Selects the label string and which User getter and setter the row uses.
     */
    public static enum Type {
        NEWS, KIDDY_MAGAZINE
    }

    public static NotificationSettingUserCell getInstance(Context context) {
        return NotificationSettingUserCell_.build(context);
    }

    public NotificationSettingUserCell(Context context) {
        super(context);
    }

    public NotificationSettingUserCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(final User user, final Type type) {
        bind(user, type, true);
    }

    /**
     * Null until bind; switching on a null enum throws NullPointerException, so updateImmediate
     * and onCheckedChanged need bind to run first.
     */
    private Type type;

    public void bind(final User user, final Type type, boolean updateImmediate) {
        this.type = type;
        this.user = user;
        if (updateImmediate) updateImmediate();
        else update();
    }

    @UiThread
    protected void update() {
        updateImmediate();
    }

    protected void updateImmediate() {
        // In each case the listener is attached after setChecked, so on a first bind filling the
        // switch sends no request.
        switch (type) {
            case NEWS:
                settingName.setText(getContext().getString(R.string.user_notification_setting_name_news));
                settingSwitch.setChecked(user.getNotifyNews());
                settingSwitch.setOnCheckedChangeListener(this);
                break;
            case KIDDY_MAGAZINE:
                settingName.setText(getContext().getString(R.string.user_notification_setting_name_kiddy_magazine));
                settingSwitch.setChecked(user.getNotifyKiddyMagazine());
                settingSwitch.setOnCheckedChangeListener(this);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The type is read when the switch is toggled, so after a rebind to another Type the next
        // toggle writes the other flag.
        Log.d(TAG, type.toString());
        switch (type) {
            case NEWS:
                user.setNotifyNews(isChecked);
                break;
            case KIDDY_MAGAZINE:
                user.setNotifyKiddyMagazine(isChecked);
                break;
        }
        // The User passed here already holds the value just written above.
        UsersCommand.getInstance().updateNotificationSetting(user, new UsersCommand.UserCallback() {
            @Override
            public void success(User response) {
                Log.d(TAG, "Success update:" + type.toString());
            }

            @Override
            public void error(CommandResponse response) {
                Log.e(TAG, "Error update:" + type.toString());
            }
        });
    }
}
