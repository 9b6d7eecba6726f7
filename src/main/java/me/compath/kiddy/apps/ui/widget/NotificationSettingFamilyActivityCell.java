/*
 * Row that shows one family's photo, name and notification switch. Toggling the switch changes the
 * family model and sends the new value through FamiliesCommand. bind stores the FamilyObject and
 * fills the views either right away or through update, which @UiThread runs on the UI thread.
 * Instances come from getInstance, and the @ViewById fields must be set before bind fills them.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.FamiliesCommand;
import me.compath.kiddy.apps.model.Family;
import me.compath.kiddy.apps.model.FamilyContext;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.notification_setting_family_activity_setting_cell)
public class NotificationSettingFamilyActivityCell extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = NotificationSettingFamilyActivityCell.class.getCanonicalName();
    @ViewById(R.id.family_activity_notification_setting_photo)
    protected ImageView imagePhoto;
    @ViewById(R.id.family_activity_notification_setting_name)
    protected TextView settingName;
    @ViewById(R.id.family_activity_notification_setting_switch)
    protected Switch settingSwitch;
    /**
     * Null until bind; updateImmediate and onCheckedChanged both read it without a check.
     */
    private FamilyContext.FamilyObject familyObject;

    public static NotificationSettingFamilyActivityCell getInstance(Context context) {
        return NotificationSettingFamilyActivityCell_.build(context);
    }

    public NotificationSettingFamilyActivityCell(Context context) {
        super(context);
    }

    public NotificationSettingFamilyActivityCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(FamilyContext.FamilyObject familyObject) {
        bind(familyObject, true);
    }

    /**
     * With updateImmediate true the views are filled on the caller's thread, which then has to be
     * the UI thread. With false the same work is posted through update.
     */
    public void bind(FamilyContext.FamilyObject familyObject, boolean updateImmediate) {
        this.familyObject = familyObject;
        if (updateImmediate) updateImmediate();
        else update();
    }

    @UiThread
    protected void update() {
        updateImmediate();
    }

    protected void updateImmediate() {
        familyObject.getFamily().bindImage(imagePhoto);
        settingName.setText(familyObject.getFamilyName());
        settingSwitch.setChecked(familyObject.getFamily().getNotificationEnable());
        // On a first bind the listener is attached only after setChecked, so filling the switch
        // sends no request.
        settingSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The local model changes before the request. On error the model and the switch go back
        // to the previous value.
        familyObject.getFamily().setNotificationEnable(isChecked);
        // The callback captures isChecked, so on error it can write back the opposite value.
        FamiliesCommand.getInstance().updateNotificationSetting(familyObject.getFamily(), isChecked, new FamiliesCommand.FamilyCallback() {
            @Override
            public void success(Family response) {
                Log.d(TAG, "Success update");
            }

            @Override
            public void error(CommandResponse response) {
                Log.e(TAG, "Error update");
                familyObject.getFamily().setNotificationEnable(!isChecked);
                // Detached first, so setting the switch back sends no new request.
                settingSwitch.setOnCheckedChangeListener(null);
                // Rereads the reverted model into the switch, then attaches the listener again as
                // its last step.
                updateImmediate();
            }
        });
    }
}
