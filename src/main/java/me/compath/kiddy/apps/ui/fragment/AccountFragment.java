/*
 * Backs the account screen: a column of buttons that each open another activity, an in-app web
 * page, an external view or send intent, or a confirmation dialog, with several taps also logged
 * through Mixpanel. AndroidAnnotations binds the handlers from the @Click ids, and they share only
 * the host activity inherited from BaseFragment. Two buttons carry badges whose visibility comes
 * from PreferenceUtils. onResume recomputes both badges each time the screen returns, while
 * opening the Penjamin page records the view time and hides its badge at once.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Button;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Calendar;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.ui.activity.EnterInvitationCodeActivity;
import me.compath.kiddy.apps.ui.activity.MypocketSignupMenuActivity;
import me.compath.kiddy.apps.ui.activity.MypocketTopMenuActivity;
import me.compath.kiddy.apps.ui.activity.NewsActivity;
import me.compath.kiddy.apps.ui.activity.NotificationSettingActivity;
import me.compath.kiddy.apps.ui.activity.ProfileActivity;
import me.compath.kiddy.apps.ui.activity.WebViewActivity;
import me.compath.kiddy.apps.util.IntentUtils;
import me.compath.kiddy.apps.util.NotificationUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_account)
public class AccountFragment extends BaseFragment {

    private static final String TAG = AccountFragment.class.getCanonicalName();

    @ViewById(R.id.account_button_penjamin)
    protected Button buttonPenjamin;

    @ViewById(R.id.account_button_profile)
    protected Button buttonProfile;

    /**
     * Badge on the Penjamin button; it stays null until the first update() runs, which is why
     * showPenjamin checks it before hiding.
     */
    private BadgeView badgePenjamin;

    private BadgeView badgeProfile;

    public static AccountFragment getInstance() {
        return new AccountFragment_();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, so it is put back whenever this fragment returns to
        // the front.
        activity.getSupportActionBar().setTitle(R.string.account_title);

        update();
    }

    @UiThread
    protected void update() {
        // Each badge is recomputed from preferences with a count of 1, and the BadgeView returned
        // is stored and passed back in on the next call for the same button.
        badgePenjamin = UiUtils.showBadge(buttonPenjamin, badgePenjamin, 1, PreferenceUtils.shouldPenjaminBadgeBeShown());
        badgeProfile = UiUtils.showBadge(buttonProfile, badgeProfile, 1, PreferenceUtils.shouldProfileBadgeBeShown());
    }

    @Click(R.id.account_button_profile)
    protected void showProfile() {
        MixpanelUtils.track("Account - Account Settings");

        ProfileActivity.start(activity);
    }

    @Click(R.id.account_button_enter_invitation)
    protected void showEnterInvitation() {
        EnterInvitationCodeActivity.start(activity);
    }

    @Click(R.id.account_button_faq)
    protected void showFaq() {
        WebViewActivity.start(activity, getString(R.string.url_help),
                getString(R.string.account_help_title));
    }

    @Click(R.id.account_button_news)
    protected void showNews() {
        MixpanelUtils.track("Account - News");
        NewsActivity.start(activity);
    }

    @Click(R.id.account_button_notification)
    protected void showNotificationSettings() {
        NotificationSettingActivity.start(activity);
    }

    @Click(R.id.account_button_feedback)
    protected void showFeedback() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.account_feedback_dialog_title);
        builder.setMessage(R.string.account_feedback_dialog_text);
        builder.setPositiveButton(R.string.account_feedback_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String subject = getString(R.string.account_feedback_title);
                // The placeholders in account_feedback_text are filled in this order: user id as a
                // string, app version, Android release, device manufacturer and device model.
                String body = getString(R.string.account_feedback_text,
                        String.valueOf(PreferenceUtils.getUserId()),
                        KiddyApplication.getAppVersion(),
                        Build.VERSION.RELEASE,
                        Build.MANUFACTURER, Build.MODEL);

                IntentUtils.send(activity, new String[]{"feedback@app.example"},
                        subject, body);
            }
        });
        // A null listener on the negative button only dismisses the dialog.
        builder.setNegativeButton(R.string.label_cancel, null);
        builder.show();
    }

    @Click(R.id.account_button_review)
    protected void showRate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_review_title);
        builder.setMessage(R.string.dialog_review_message);
        builder.setPositiveButton(R.string.dialog_review_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The reviewed flag is set only when the user confirms, and before the store page
                // is opened; cancelling leaves it unchanged.
                PreferenceUtils.setReviewed(true);
                IntentUtils.view(activity, "market://details?id=me.compath.kiddy");
            }
        });
        builder.setNegativeButton(R.string.label_cancel, null);
        builder.show();
    }

    @Click(R.id.account_button_invite)
    protected void showInvite() {
        MixpanelUtils.track("Account - Tell Friend");
        MixpanelUtils.action();
        // No recipient list is passed here, only the subject and text from resources.
        IntentUtils.send(activity, null,
                getString(R.string.account_invite_title),
                getString(R.string.account_invite_text));
    }

    @Click(R.id.account_button_penjamin)
    protected void showPenjamin() {

        MixpanelUtils.track("Account - Today's Penjamin");

        // The badge is hidden at once instead of waiting for the next update().
        if (badgePenjamin != null) {
            badgePenjamin.hide();
        }

        // The current time is saved as the last view before the local "notificationChanged"
        // broadcast goes out, and only then does the page open in WebViewActivity.
        PreferenceUtils.setLastPenjaminViewed(Calendar.getInstance());

        NotificationUtils.sendLocalBroadcast("notificationChanged", null);

        WebViewActivity.start(activity, getString(R.string.url_todays_penjamin),
                getString(R.string.account_todays_penjamin_title));
    }

    @Click(R.id.account_button_mypocket)
    protected void showMypocket() {

        String token = PreferenceUtils.getMypocketToken();

        // A null or empty stored token sends the user to the Mypocket signup menu, and any other
        // value opens the top menu.
        if (token == null || token.equals("")) {
            MypocketSignupMenuActivity.start(activity);
        } else {
            MypocketTopMenuActivity.start(activity);
        }
    }

    @Click(R.id.account_button_kiddymaga)
    protected void showKiddymaga() {
        MixpanelUtils.track("Account - Kiddy magazine");
        // Unlike the FAQ and Penjamin pages, these URLs go to IntentUtils.view instead of the
        // in-app WebViewActivity.
        IntentUtils.view(activity, getString(R.string.url_kiddymaga));
    }

    @Click(R.id.account_button_pencolle)
    protected void showWeb() {
        MixpanelUtils.track("Account - Web");
        IntentUtils.view(activity, getString(R.string.url_pencolle));
    }
}
