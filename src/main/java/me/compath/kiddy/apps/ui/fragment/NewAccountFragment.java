/*
 * Form where a name, email, password and optional photo are entered for the User passed in as an
 * argument, shared by several sign-up and update flows chosen by AccountType. The account type
 * picks the description on view setup and the next screen after success. Registering copies the
 * fields into the user, rejects blanks, and calls user.update(). The results then arrive on
 * EventBus: a successful update triggers loading the current family, and that family's LOADED
 * event hides the progress and moves on. The fragment is registered on the bus from onCreate to
 * onDestroy, so it receives these events while it exists, even when it is not resumed.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.MainActivity;
import me.compath.kiddy.apps.ui.activity.ShowInvitationCodeActivity;
import me.compath.kiddy.apps.ui.widget.LabeledEditText;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

/**
 * 新しくアカウントを登録する際のフラグメント
 *
 *
 */
@EFragment(R.layout.fragment_new_account)
public class NewAccountFragment extends BaseProfileFragment {

	/**
	 * Chooses both the description text and the next screen in startNextActivity. Only
	 * REGISTER_INVITE leads somewhere other than the main screen.
	 */
	public enum AccountType {
		REGISTER, // 新規登録
		REGISTER_INVITE, // 家族招待
		INVITED, // 家族参加
		UPDATE, // アカウント更新
		REGISTER_JOIN,// 新規家族招待
	}

	@FragmentArg("accountType")
	protected AccountType accountType;

	@FragmentArg("user")
	protected User user;

	@ViewById(R.id.new_account_description_text)
	protected TextView descriptionText;

	@ViewById(R.id.new_account_image_photo)
	protected ImageButton imagePhoto;

	@ViewById(R.id.new_account_name_input)
	protected LabeledEditText inputName;

	@ViewById(R.id.new_account_email_input)
	protected LabeledEditText inputEmail;

	@ViewById(R.id.new_account_password_input)
	protected LabeledEditText inputPassword;

	@ViewById(R.id.new_account_register)
	protected ImageButton registerButton;

	@ViewById(R.id.new_account_notice_text)
	protected TextView noticeText;

	/**
	 * photo is the last bitmap the user picked. photoChanged tells the update that a new image was
	 * chosen, and it stays false if no photo is picked.
	 */
	private Bitmap photo;
	private boolean photoChanged;

	public static NewAccountFragment newInstance(AccountType accountType,
			User user) {

		// Arguments go into a Bundle, from which the @FragmentArg fields are filled. The enum is
		// stored as a Serializable and the User as a Parcelable.
		NewAccountFragment_ fragment = new NewAccountFragment_();
		Bundle args = new Bundle();
		args.putSerializable("accountType", accountType);
		args.putParcelable("user", user);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		activity.setTitle(R.string.account_profile_register_title);
		// Fills the name and email fields from the user each time the fragment resumes.
		update();
	}

	@AfterViews
	protected void afterViews() {

		switch (accountType) {
		case REGISTER:
			descriptionText.setText(R.string.new_account_description1);
			break;
		case REGISTER_INVITE:
			descriptionText.setText(R.string.new_account_description2);
			break;
		case INVITED:
			descriptionText.setText(R.string.new_account_description3);
			break;
		case UPDATE:
			descriptionText.setText(R.string.new_account_description4);
			// Only UPDATE shows the extra notice text.
			noticeText.setVisibility(View.VISIBLE);
			break;
		case REGISTER_JOIN:
			descriptionText.setText(R.string.new_account_description5);
			break;
		}
	}

	private void startNextActivity() {

		switch (accountType) {
		case REGISTER:
		case UPDATE:
		case REGISTER_JOIN:
			MainActivity.start(activity);
			break;
		case REGISTER_INVITE:
			ShowInvitationCodeActivity.start(activity);
			break;
		case INVITED:
			MainActivity.start(activity);
			break;
		}
		// The host activity finishes after every type, so Back does not return to this form.
		activity.finish();
	}

	/**
	 * 投稿が適切か判定する
	 *
	 * @param user 入力ユーザ情報
	 * @return 適切であれば true
	 */
	private boolean isValidPost(User user) {

		boolean valid = false;

		// Checks run in the order name, email, password, and only the first blank one is reported.
		// For example, with both name and email blank, only the name message appears. isBlank also
		// treats whitespace-only input as blank.
		if (StringUtils.isBlank(user.getDisplayName())) {
			Toast.makeText(activity, getText(R.string.blank_display_name_message), Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(user.getEmail())) {
			Toast.makeText(activity, getText(R.string.blank_email_message), Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(user.getPassword())) {
			Toast.makeText(activity, getText(R.string.blank_password_message), Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}

	@Click(R.id.new_account_register)
	protected void registerAction() {

		// The typed values are written into the argument user before validation, so they remain on
		// it even when a check fails.
		user.setEmail(inputEmail.getInputView().getText().toString());
		user.setDisplayName(inputName.getInputView().getText().toString());
		user.setPassword(inputPassword.getInputView().getText().toString());
		user.setImage(photo);
		user.setPhotoChanged(photoChanged);

		if (isValidPost(user)) {
			showProgress();
			// The result arrives later as a User.Event. The progress stays up until one of the
			// onEvent handlers hides it.
			user.update();
		}
	}

	@Click(R.id.new_account_image_photo)
	@Override
	protected void selectPhoto() {
		super.selectPhoto();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Bitmap selected = handleSelectPhoto(requestCode, resultCode, data);
		// photo and photoChanged are set only when a bitmap comes back, so cancelling the picker
		// leaves both unchanged.
		if (selected != null) {
			photo = selected;
			imagePhoto.setImageBitmap(photo);
			photoChanged = true;
			update();
		}
	}

	@UiThread
	protected void update() {

		// Only non-blank values are written, so a blank stored field keeps whatever was typed.
		// This runs again after a photo is picked, which replaces typed name and email with
		// non-blank stored values.
		if (StringUtils.isNotBlank(user.getDisplayName()))
			inputName.getInputView().setText(user.getDisplayName());
		if (StringUtils.isNotBlank(user.getEmail()))
			inputEmail.getInputView().setText(user.getEmail());
	}

	public void onEvent(User.Event event) {

		// Only UPDATED events are acted on. On success the progress stays visible while the family
		// loads, and the family's event hides it later.
		if (event.getType() == BaseEvent.EventType.UPDATED) {
			if (event.isSuccess()) {
				FamilyContext.getInstance().loadSelf();
			} else {
				hideProgress();
				Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public void onEvent(FamilyContext.CurrentFamilyEvent event) {

		// The progress is hidden for both outcomes, but only success moves on to the next screen.
		if (event.getType() == BaseEvent.EventType.LOADED) {
			hideProgress();
			if (event.isSuccess()) {
				startNextActivity();
			} else {
				Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
