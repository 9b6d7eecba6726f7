/*
 * Lets a user enter an invitation code, looks up the matching family, and then signs up, logs in
 * or joins that family, depending on login state and which button was pressed. afterViews shows
 * only the buttons that fit the current user's status. Each click records the button in
 * pressWhichButton and starts an asynchronous search on searchedFamilies. The result arrives as a
 * Families.Event on the EventBus, which onEvent filters by source and then dispatches on the user
 * status it reads at that moment. Registering in onCreate and unregistering in onDestroy bound
 * when events reach the fragment.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.AuthCommand;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.FamiliesCommand;
import me.compath.kiddy.apps.model.Families;
import me.compath.kiddy.apps.model.Family;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.NewAccountActivity;
import me.compath.kiddy.apps.ui.activity.StartupActivity;
import me.compath.kiddy.apps.ui.widget.LabeledEditText;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_enter_invitation_code)
public class EnterInvitationCodeFragment extends BaseFragment {

	private static final String TAG = EnterInvitationCodeFragment.class.getCanonicalName();

	/**
	 * Derived by getUserStatus from the current user: an id of 0 means not logged in; otherwise a
	 * non-blank display name means a profile exists.
	 */
	enum UserStatus {
		NOT_LOGGED_IN, NO_USER_PROFILE, HAVE_USER_PROFILE
	}

	/**
	 * Kept across the asynchronous search so onEvent knows which action to take once a family is
	 * found.
	 */
	enum WhichButton {
		CREATE_ACCOUNT, ALREADY_ACCOUNT, JOIN_DIARY
	}

	@ViewById(R.id.enter_invitation_code_create_account)
	protected ImageButton createAccountButton;
	@ViewById(R.id.enter_invitation_code_already_account)
	protected ImageButton alreadyAccountButton;
	@ViewById(R.id.enter_invitation_code_join_diary)
	protected ImageButton joinDiaryButton;
	@ViewById(R.id.enter_invitation_code_input)
	protected LabeledEditText inputView;

	private ProgressDialog progress;

	/**
	 * One instance is reused for every search, and onEvent compares the event source against it by
	 * reference.
	 */
	private Families searchedFamilies = new Families();
	private String invitedCode;
	private Family invitedFamily;

	private WhichButton pressWhichButton;

	public static EnterInvitationCodeFragment getInstance() {
		return new EnterInvitationCodeFragment_();
	}

	@AfterViews
	protected void afterViews() {
		// Not logged in shows the create and already-have-account buttons, a profile shows only
		// join, and no profile shows only create.
		switch (getUserStatus()) {
		case NOT_LOGGED_IN:
			createAccountButton.setVisibility(View.VISIBLE);
			alreadyAccountButton.setVisibility(View.VISIBLE);
			joinDiaryButton.setVisibility(View.GONE);
			break;
		case HAVE_USER_PROFILE:
			createAccountButton.setVisibility(View.GONE);
			alreadyAccountButton.setVisibility(View.GONE);
			joinDiaryButton.setVisibility(View.VISIBLE);
			break;
		case NO_USER_PROFILE:
			createAccountButton.setVisibility(View.VISIBLE);
			alreadyAccountButton.setVisibility(View.GONE);
			joinDiaryButton.setVisibility(View.GONE);
			break;
		}
	}

	private UserStatus getUserStatus() {
		User user = FamilyContext.getInstance().getCurrentUser();
		// The id check comes first, so an id of 0 gives NOT_LOGGED_IN even if a display name such
		// as "A" is set.
		if (user.getId() == 0L) {
			return UserStatus.NOT_LOGGED_IN;
		}
		if (StringUtils.isNotBlank(user.getDisplayName())) {
			return UserStatus.HAVE_USER_PROFILE;
		}
		return UserStatus.NO_USER_PROFILE;
	}

	@Click(R.id.enter_invitation_code_create_account)
	protected void createAccountAction() {
		pressWhichButton = WhichButton.CREATE_ACCOUNT;
		searchFamily();
	}

	@Click(R.id.enter_invitation_code_already_account)
	protected void alreadyAccountAction() {
		pressWhichButton = WhichButton.ALREADY_ACCOUNT;
		searchFamily();
	}

	@Click(R.id.enter_invitation_code_join_diary)
	protected void joinDiaryAction() {
		pressWhichButton = WhichButton.JOIN_DIARY;
		searchFamily();
	}

	/**
	 * progress is created in onCreate, so a click must not come before onCreate has run.
	 */
	private void searchFamily() {
		progress.show();
		// Cleared so that an empty or failed search cannot leave a family from an earlier attempt.
		invitedFamily = null;
		// The raw text is kept in invitedCode because signup sends it again later.
		invitedCode = inputView.getInputView().getText().toString();
		searchedFamilies.searchFamilyByInvitationCode(invitedCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progress = UiUtils.createProgressDialog(activity, R.string.progress_message_load);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(activity.getString(R.string.enter_invite_code_title));
		}
		// Closes a dialog still showing when the fragment resumes, for example after returning
		// from another screen.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	public void onEvent(Families.Event event) {
		// Events whose source is another Families object are ignored, and the dialog stays up.
		if (event.getSource() == searchedFamilies) {
			if (progress != null) {
				progress.dismiss();
			}
			if (event.isSuccess()) {
				if (CollectionUtils.isNotEmpty(searchedFamilies.getFamilies())) {
					// Only the first family in the result is used when several are returned.
					invitedFamily = searchedFamilies.getFamilies().get(0);
					// Status is read again here, not at click time, so a change during the search
					// selects a different branch.
					switch (getUserStatus()) {
					case NOT_LOGGED_IN:
						// In this state the pressed button picks the path; JOIN_DIARY is hidden
						// here, so neither branch runs for it.
						if (pressWhichButton == WhichButton.CREATE_ACCOUNT) {
							AuthCommand.getInstance().signup(new AuthCommand.AuthCallback() {
								@Override
								public void success(User response) {
									// Stores the new user and marks the tutorial done before
									// opening account setup, then finishes this screen.
									PreferenceUtils.setV2TutorialDone(true);
									PreferenceUtils.setUser(response);
									NewAccountActivity.start(activity, NewAccountFragment.AccountType.INVITED, response);
									activity.finish();
								}

								@Override
								public void error(CommandResponse response) {
									Toast.makeText(activity, response.getMeta().detail, Toast.LENGTH_SHORT).show();
								}
							}, invitedFamily.getId(), invitedCode);
						}
						// The host activity must be a StartupActivity for this cast to succeed.
						if(pressWhichButton == WhichButton.ALREADY_ACCOUNT) {
							((StartupActivity)activity).showLogin(invitedFamily);
						}
						break;
					case HAVE_USER_PROFILE:
						FamiliesCommand.getInstance().joinFamily(invitedFamily, new FamiliesCommand.FamilyCallback() {
							@Override
							public void success(Family response) {
								// Saves the family from the search, not the response object passed
								// to this callback.
								PreferenceUtils.setFamily(invitedFamily);
								FamilyContext.getInstance().loadFamilies(false);
								activity.finish();
							}

							@Override
							public void error(CommandResponse response) {
								Toast.makeText(activity, response.getMeta().detail, Toast.LENGTH_SHORT).show();
							}
						});
						break;
					case NO_USER_PROFILE:
						FamiliesCommand.getInstance().joinFamily(invitedFamily, new FamiliesCommand.FamilyCallback() {
							@Override
							public void success(Family response) {
								PreferenceUtils.setFamily(invitedFamily);
								// After joining, a user without a display name goes to account
								// setup as an invited account.
								NewAccountActivity.start(activity, NewAccountFragment.AccountType.INVITED, FamilyContext.getInstance().getCurrentUser());
								activity.finish();
							}

							@Override
							public void error(CommandResponse response) {
								Toast.makeText(activity, response.getMeta().detail, Toast.LENGTH_SHORT).show();
							}
						});
						break;
					}
				} else {
					// A search that succeeds but returns no families means the code matched
					// nothing.
					Toast.makeText(activity, activity.getString(R.string.enter_invite_code_input_error_message), Toast.LENGTH_SHORT).show();
				}
			} else {
				// A failed search shows the message carried by the event.
				Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
