/*
 * Shows whether the user's stored data is shared and lets the user switch sharing on or off
 * through a remote command API. On view setup it first looks up a fixed-name tag among all tags,
 * or creates it if none is found, and saves the tag id to preferences. Only then does it ask the
 * server for the current sharing state. The passphrase and password fields, filled by parseData
 * from each response, are the state that the radio selection, the two text views and the mail
 * button all follow. Turning sharing off first goes through a confirmation dialog that calls back
 * into this fragment. Every command callback's retryCommand reruns the method that issued it.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.content.Intent;
import android.text.Html;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Map;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.MypocketCommand;
import me.compath.kiddy.apps.command.MypocketCommandResponse;
import me.compath.kiddy.apps.util.MypocketUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

/**
 * 共有設定
 *
 */
@EFragment(R.layout.fragment_mypocket_share_setting)

public class MypocketShareSettingFragment extends MypocketBaseFragment implements
		MypocketShareSettingShareOffDialogFragment.MypocketShareSettingShareOffDialogFragmentOnClickListener {

	private static final String TAG = MypocketShareSettingFragment.class
			.getCanonicalName();

	@ViewById(R.id.mypocket_radio_group_share_setting)
	protected RadioGroup shareSetting;
	@ViewById(R.id.mypocket_text_share_phrase)
	protected TextView sharePhrase;
	@ViewById(R.id.mypocket_text_share_key)
	protected TextView shareKey;
	@ViewById(R.id.mypocket_text_description)
	protected TextView description;
	@ViewById(R.id.mypocket_button_mail)
	protected Button mailToButton;

	/**
	 * Holds the credentials from the last server response. An empty passphrase means sharing is
	 * off; shareCheck reads it that way, and mailTo puts both values into the mail text.
	 */
	private String passPhrase = "";
	private String password = "";

	public static MypocketShareSettingFragment getInstance() {
		// Returns the AndroidAnnotations generated subclass, which binds the @ViewById fields and
		// wires the @Click methods.
		return new MypocketShareSettingFragment_();
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.setTitle(R.string.mypocket_title_share);
	}

	@AfterViews
	protected void afterViews() {
		description.setText(Html
				.fromHtml(getString(R.string.mypocket_about_setting)));
		// Mail stays disabled until a response shows sharing is on. The progress dialog is
		// dismissed only in shareCheck's success, at the end of the tag lookup chain.
		mailToButton.setEnabled(false);
		showProgressDialog();
		// The tag lookup must come first, because shareCheck is reached only after a tag id has
		// been saved to preferences.
		searchKiDDYTag();
	}

	protected void shareCheck() {
		showProgressDialog();
		MypocketCommand command = MypocketCommand.getInstance();
		command.shareCheck(new MypocketCommandBaseCallback() {
			@Override
			protected void successProcess(
					MypocketCommandResponse commandResponse) {
				parseData(commandResponse.getResponse());

				// A non-empty passphrase counts as sharing on. For example, a response without a
				// "passphrase" key makes parseData set "", so the off radio is checked and mail is
				// disabled.
				if (StringUtils.isNotEmpty(passPhrase)) {
					shareSetting.check(R.id.mypocket_radio_share_on);
					mailToButton.setEnabled(true);
				} else {
					shareSetting.check(R.id.mypocket_radio_share_off);
					mailToButton.setEnabled(false);
				}
				dismissProgressDialog();
			}

			@Override
			protected void errorProcess(MypocketCommandResponse commandResponse) {
			}

			@Override
			protected void retryCommand() {
				shareCheck();
			}
		});
	}

	@Click(R.id.mypocket_button_mail)
	protected void mailTo() {
		// ACTION_SEND with type text/plain lets the user pick any app that accepts plain text. The
		// message resource is formatted with the passphrase and then the password as its two
		// arguments.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT,
				activity.getString(R.string.mypocket_share_mail_subject));
		intent.putExtra(Intent.EXTRA_TEXT,
				activity.getString(R.string.mypocket_share_mail_message,
						passPhrase, password));
		intent.setType("text/plain");
		startActivity(intent);
	}

	@Click(R.id.mypocket_radio_share_on)
	protected void shareOnClicked() {
		// Turning sharing on needs no confirmation. The click has already checked the radio, and
		// the success response fills in the new credentials.
		showProgressDialog();
		MypocketCommand command = MypocketCommand.getInstance();
		command.shareOn(new MypocketCommandBaseCallback() {
			@Override
			protected void successProcess(
					MypocketCommandResponse commandResponse) {
				parseData(commandResponse.getResponse());
				mailToButton.setEnabled(true);
				dismissProgressDialog();
			}

			@Override
			protected void errorProcess(MypocketCommandResponse commandResponse) {
			}

			@Override
			protected void retryCommand() {
				shareOnClicked();
			}
		});
	}

	@Click(R.id.mypocket_radio_share_off)
	protected void shareOffClicked() {
		// The off request is not sent yet. Passing this makes the dialog target this fragment, so
		// it can call onPositiveButtonClick to proceed or onNegativeButtonClick to undo the
		// selection.
		MypocketShareSettingShareOffDialogFragment dialog = MypocketShareSettingShareOffDialogFragment
				.getInstance(this);
		dialog.show(getFragmentManager(), "ShareSettingOffDialogFragment");
	}

	@Override
	public void onPositiveButtonClick() {
		showProgressDialog();
		shareOff();
	}

	@Override
	public void onNegativeButtonClick() {
		// The radio group moved to off when it was clicked, so declining puts the selection back
		// to on. The credentials and the mail button were never changed.
		shareSetting.check(R.id.mypocket_radio_share_on);
	}

	protected void shareOff() {
		MypocketCommand command = MypocketCommand.getInstance();
		command.shareOff(new MypocketCommandBaseCallback() {
			@Override
			protected void successProcess(
					MypocketCommandResponse commandResponse) {
				// Clears the credentials and fields locally instead of reading the response, which
				// leaves the same state a shareCheck with no passphrase would show.
				passPhrase = "";
				password = "";
				sharePhrase.setText("");
				shareKey.setText("");
				mailToButton.setEnabled(false);
				dismissProgressDialog();
			}

			@Override
			protected void errorProcess(MypocketCommandResponse commandResponse) {
			}

			@Override
			protected void retryCommand() {
				shareOff();
			}
		});
	}

	/**
	 * A missing key becomes an empty string, so the text views are cleared instead of keeping old
	 * values. Each present value is cast to String.
	 */
	private void parseData(Map<String, Object> responseData) {
		if (responseData.containsKey("passphrase")) {
			passPhrase = (String) responseData.get("passphrase");
		} else {
			passPhrase = "";
		}
		if (responseData.containsKey("password")) {
			password = (String) responseData.get("password");
		} else {
			password = "";
		}
		sharePhrase.setText(passPhrase);
		shareKey.setText(password);
	}

	private void searchKiDDYTag() {
		MypocketCommand command = MypocketCommand.getInstance();
		command.getAllTags(new MypocketCommandBaseCallback() {
			@Override
			protected void successProcess(
					MypocketCommandResponse commandResponse) {
				// Finds the id of the tag with the fixed name. Both a null and an empty result
				// fail isNotEmpty, which leads to creating the tag.
				String tagId = MypocketUtils.searchTagIdByName(
						commandResponse.getResponse(), "KiDDY");
				if (StringUtils.isNotEmpty(tagId)) {
					PreferenceUtils.setMypocketTagId(tagId);
					shareCheck();
				} else {
					createKiDDYTag();
				}

			}

			@Override
			protected void errorProcess(MypocketCommandResponse commandResponse) {
			}

			@Override
			protected void retryCommand() {
				searchKiDDYTag();
			}
		});
	}

	private void createKiDDYTag() {

		MypocketCommand command = MypocketCommand.getInstance();
		command.createTag("KiDDY", new MypocketCommandBaseCallback() {
			@Override
			protected void successProcess(
					MypocketCommandResponse commandResponse) {
				// The new id is read from the response's "tagId" key and saved before shareCheck,
				// in the same order as the lookup path.
				String tagId = (String) commandResponse.getResponse().get(
						"tagId");
				PreferenceUtils.setMypocketTagId(tagId);
				shareCheck();
			}

			@Override
			protected void errorProcess(MypocketCommandResponse commandResponse) {
			}

			@Override
			protected void retryCommand() {
				createKiDDYTag();
			}
		});
	}
}
