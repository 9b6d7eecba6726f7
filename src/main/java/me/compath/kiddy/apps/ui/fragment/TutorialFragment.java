/*
 * Final tutorial screen that routes the user by stored preference flags. afterViews picks the
 * image and shows the go-home button only when no email is registered. The account-setting click
 * marks the v2 tutorial done and opens account update, verification or registration. The go-home
 * click opens the main screen, and both click handlers finish the host activity.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.activity.MainActivity;
import me.compath.kiddy.apps.ui.activity.NewAccountActivity;
import me.compath.kiddy.apps.ui.activity.VerifyV2AccountActivity;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_tutorial)
public class TutorialFragment extends BaseFragment {
    private static final String TAG = TutorialFragment.class.getCanonicalName();

    public static TutorialFragment getInstance() {
        return new TutorialFragment_();
    }

    @ViewById(R.id.tutorial_goto_home)
    protected Button buttonGotoHome;

    @ViewById(R.id.tutorial_image)
    protected ImageView tutorialImage;

    @AfterViews
    protected void afterViews() {
        // With an email registered, the home button is hidden, so only users without one can skip
        // to the main screen.
        if(PreferenceUtils.isEmailRegistered()){
            tutorialImage.setImageResource(R.drawable.tutorial_image);
            buttonGotoHome.setVisibility(View.GONE);
        }else{
            tutorialImage.setImageResource(R.drawable.tutorial_image_notnow);
            buttonGotoHome.setVisibility(View.VISIBLE);
        }
    }

    @Click(R.id.tutorial_goto_account_setting)
    protected void clickGotoAccountSetting() {
        // v2チュートリアルを完了した
        PreferenceUtils.setV2TutorialDone(true);
            // Registered and verified opens NewAccountActivity with UPDATE; registered but not
            // verified opens the verification screen; no email opens NewAccountActivity with
            // REGISTER.
            if(PreferenceUtils.isEmailRegistered()){
            	// v2アカウント登録済み
                if(PreferenceUtils.isV2AccountsVerified()){
                    NewAccountActivity.start(activity, NewAccountFragment.AccountType.UPDATE, FamilyContext.getInstance().getCurrentUser());
                }else{
                    VerifyV2AccountActivity.start(activity);// 次へ進む前にv2アカウント実装のチェック画面へ
                }
            }else{
                // 現在のアカウント情報が存在しない場合はアカウント設定へ
            	NewAccountActivity.start(activity, NewAccountFragment.AccountType.REGISTER, FamilyContext.getInstance().getCurrentUser());
            }
            // Runs after any of the three branches, so this screen is always closed once a target
            // is started.
            activity.finish();
    }

    @Click(R.id.tutorial_goto_home)
    protected void clickGotoHome() {
        // v2チュートリアルを完了した
        PreferenceUtils.setV2TutorialDone(true);
        MainActivity.start(activity);
        activity.finish();
    }
}
