/*
 * Edits a User passed as a fragment argument: its name, email, password, birthday and photo.
 * Fields are prefilled from the user, and birthday picks are kept in a Calendar shown through
 * update. On register, the password must match its confirmation, and the edits are copied into the
 * same User object. Name and email must also be non-blank before user.update() is called.
 * Completion is event-driven: a successful UPDATED event triggers FamilyContext.loadSelf, and the
 * following LOADED event hides the progress, shows one success toast and finishes the activity.
 * Any failure hides the progress and toasts the event message.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.widget.LabeledEditText;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_profile_edit)
public class ProfileEditFragment extends BaseProfileFragment {

    private static final String TAG = ProfileEditFragment.class
        .getCanonicalName();

    @FragmentArg("user")
    protected User user;

    @ViewById(R.id.profile_image_photo)
    protected ImageButton imagePhoto;
    @ViewById(R.id.profile_edit_name_input)
    protected LabeledEditText inputName;
    @ViewById(R.id.profile_edit_email_input)
    protected LabeledEditText inputEmail;
    @ViewById(R.id.profile_edit_birthday_input)
    protected LabeledEditText inputBirthday;
    @ViewById(R.id.profile_edit_password_input)
    protected LabeledEditText inputPassword;
    @ViewById(R.id.profile_edit_password_confirm_input)
    protected LabeledEditText inputPasswordConfirm;
    @ViewById(R.id.profile_edit_register)
    protected ImageButton buttonRegister;

    /**
     * Month and day are not zero-padded; only update, which runs on the UI thread, calls it.
     */
    private static final DateFormat SDF = new SimpleDateFormat("yyyy/M/d",
        Locale.getDefault());

    /**
     * Null until read from the user or picked; it is copied to the user only when non-null, so a
     * birthday cannot be cleared here.
     */
    private Calendar birthday;

    private Bitmap photo;
    /**
     * Passed to user.setPhotoChanged on register; it becomes true only after a photo is actually
     * picked.
     */
    private boolean photoChanged;
    /**
     * Makes the success toast appear at most once, even if several LOADED events arrive before the
     * activity finishes.
     */
    private boolean successToastDisplayed;

    private String email;

    private String password;

    public static ProfileEditFragment newInstance(User user) {
        ProfileEditFragment fragment = new ProfileEditFragment_();

        Bundle args = new Bundle();
        args.putParcelable("user", user);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        email = UiUtils.restoreStateString(savedInstanceState, "email", email);
        password = UiUtils.restoreStateString(savedInstanceState, "password",
            password);

        // Paired with unregister in onDestroy; both onEvent handlers depend on it.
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

        activity.setTitle(R.string.account_profile_edit_title);
        // Refreshes the birthday text, which may have come from the user or from a pick.
        update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("email", email);
        outState.putString("password", password);
    }

    @AfterViews
    protected void afterViews() {
        // handling UI after view inflate

        if (StringUtils.isNotBlank(user.getImageUrl())) {
            user.bindImage(imagePhoto);
        }

        // Prefill happens only for a user with an email; password fields get hints rather than
        // text, so no password is ever prefilled.
        if (StringUtils.isNotBlank(user.getEmail())) {
            inputName.setText(user.getDisplayName());
            inputEmail.setText(user.getEmail());

            inputPassword
                .setHint((String) getText(R.string.profile_password_hint));
            inputPasswordConfirm
                .setHint((String) getText(R.string.profile_password_hint));
            if (user.getBirthday() != null) {
                birthday = user.getBirthday();
            }
        }
        inputBirthday.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.selectDate(activity, birthday, new UiUtils.DateSetHandler() {

                    @Override
                    public void onDateSet(DatePicker datePicker) {
                        // Starts from the current time and replaces only the date, so the time of
                        // day stays; DatePicker months are zero-based as Calendar expects.
                        Calendar birthday = Calendar.getInstance();
                        birthday.set(datePicker.getYear(),
                            datePicker.getMonth(), datePicker.getDayOfMonth());
                        ProfileEditFragment.this.birthday = birthday;

                        update();
                    }
                });
            }
        });

    }

    /**
     * Name is checked before email, and only the first blank field (null, empty or whitespace)
     * gets a toast.
     */
    private boolean isValidPost(User user) {
        boolean isValid = false;

        if (StringUtils.isBlank(user.getDisplayName())) {
            Toast.makeText(activity, getText(R.string.blank_display_name_message),
                Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(user.getEmail())) {
            Toast.makeText(activity, getText(R.string.blank_email_message),
                Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }

        return isValid;
    }

    private void showSuccessToast() {
        if (!successToastDisplayed) {
            int message;
            // A blank submitted password means only the profile changed, which selects the shorter
            // success message.
            if (StringUtils.isNotBlank(user.getPassword())) {
                message = R.string.profile_and_password_update_success;
            } else {
                message = R.string.profile_update_success;
            }
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            successToastDisplayed = true;
        }
    }

    @UiThread
    protected void update() {
        // A null birthday or one at epoch zero leaves the field's current text untouched.
        if ((birthday != null) && (birthday.getTimeInMillis() != 0L)) {
            inputBirthday.setText(SDF.format(birthday.getTime()));
        }

    }

    @Click(R.id.profile_edit_register)
    protected void register() {
        String password = inputPassword.getInputView().getText().toString();
        // Image and photoChanged go onto the user before the password check, so they are set even
        // when the passwords differ.
        user.setImage(photo);
        user.setPhotoChanged(photoChanged);

        // Exact comparison; two empty fields match and submit a blank password.
        if (password.equals(inputPasswordConfirm.getInputView().getText()
            .toString())) {
            user.setEmail(inputEmail.getInputView().getText().toString());
            user.setDisplayName(inputName.getInputView().getText().toString());
            user.setPassword(password);
            if (birthday != null) {
                user.setBirthday(birthday);
            }
            // Runs after the fields are copied, so a failed check still leaves the edited values
            // on the user object.
            if (isValidPost(user)) {
                // The progress stays up until an onEvent handler hides it.
                showProgress();

                user.update();
            }
        } else {
            Toast
                .makeText(activity, R.string.profile_password_confirm_error, Toast.LENGTH_SHORT)
                .show();
        }
    }

    @Override
    @Click(R.id.profile_image_photo)
    protected void selectPhoto() {
        // Overridden only to bind the inherited selectPhoto to the photo button via @Click.
        super.selectPhoto();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result leaves the photo, the displayed image and photoChanged unchanged.
        Bitmap selected = handleSelectPhoto(requestCode, resultCode, data);
        if (selected != null) {
            photo = selected;
            imagePhoto.setImageBitmap(photo);
            photoChanged = true;

            update();
        }
    }

    public void onEvent(User.Event event) {
        // Only UPDATED events count; on success the progress stays shown while the family context
        // reloads.
        if (event.getType() == BaseEvent.EventType.UPDATED) {
            if (event.isSuccess()) {
                FamilyContext.getInstance().loadSelf();
            } else {
                hideProgress();
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onEvent(FamilyContext.Event event) {
        // Reacts to every LOADED event received while registered, not only the reload started by
        // this screen.
        if (event.getType() == BaseEvent.EventType.LOADED) {
            hideProgress();
            if (event.isSuccess()) {
                showSuccessToast();
                activity.finish();
            } else {
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
