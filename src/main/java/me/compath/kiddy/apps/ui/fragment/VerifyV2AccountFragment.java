/*
 * Asks whether the email stored in preferences belongs to the user. Yes marks the account verified
 * and opens account UPDATE for the current user. No also marks it verified, then runs
 * User.signup(). The SIGNUP event then either opens REGISTER_JOIN with the returned user, or
 * re-enables both buttons and shows the error.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.NewAccountActivity;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_verify_v2_account)
public class VerifyV2AccountFragment extends BaseFragment {
    private static final String TAG = VerifyV2AccountFragment.class.getCanonicalName();
    private ProgressDialog progress;
    
    public static VerifyV2AccountFragment getInstance() {
        return new VerifyV2AccountFragment_();
    }

    @ViewById(R.id.verify_v2_account_yes_button)
    protected ImageButton buttonYes;
    @ViewById(R.id.verify_v2_account_no_button)
    protected ImageButton buttonNo;
    @ViewById(R.id.verify_v2_mail_addres)
    protected TextView email;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created and registered in onCreate; both are undone in onDestroy.
        progress = UiUtils.createProgressDialog(activity, R.string.progress_message_signup);
        EventBus.getDefault().register(this);
    }
    
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Dismissed here so a dialog shown by clickNoButton does not outlive the fragment.
        progress.dismiss();
        super.onDestroy();
    }

    @AfterViews
    protected void afterViews(){
    	String mailAddress = PreferenceUtils.getEmail();
        // A blank stored email leaves the text view with its layout value.
        if(StringUtils.isNotBlank(mailAddress)){
            email.setText(mailAddress);
        }
    }
    @Click(R.id.verify_v2_account_yes_button)
    protected void clickYesButton(){
            // Both buttons set this flag, so it records that the question was answered, not which
            // answer was given.
            PreferenceUtils.setV2AccountVerify(true);
            NewAccountActivity.start(activity, NewAccountFragment.AccountType.UPDATE, FamilyContext.getInstance().getCurrentUser());
            activity.finish();
    }

    @Click(R.id.verify_v2_account_no_button)
    protected void clickNoButton(){
            PreferenceUtils.setV2AccountVerify(true);
            progress.show();
            // Both choices are locked while signup is pending; only a failed SIGNUP event unlocks
            // them.
            buttonYes.setEnabled(false);
            buttonNo.setEnabled(false);
            //V2.0の登録処理へ移行します
            User.signup();
    }

    /**
     * The dialog closes before the outcome is checked. On success the response user is passed on
     * for the REGISTER_JOIN account screen.
     */
    public void onEvent(User.Event event) {
        if (event.getType() == BaseEvent.EventType.SIGNUP) {
        	progress.dismiss();  // ぷろぐれす消す
            if (event.isSuccess()) {
                NewAccountActivity.start(activity, NewAccountFragment.AccountType.REGISTER_JOIN, event.getResponse());
                activity.finish();
                
            } else {
                buttonYes.setEnabled(true);
                buttonNo.setEnabled(true);
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
