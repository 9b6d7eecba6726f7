/*
 * Collects a child's name, gender and optional cropped photo, then either signs up a new user or
 * creates a new family for an existing user, depending on the mode. Registration runs as a chain
 * of EventBus callbacks. signup() starts the first request, and the matching onEvent creates a
 * Child under the returned family id. The Child result calls FamilyContext.loadSelf(), and the
 * loaded-family event either opens the diary or finishes the host activity. The name, gender and
 * photo fields are filled by the input handlers and read when the child is created; update()
 * redraws the start button and thumbnail from them.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.model.Family;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.activity.StartupActivity;
import me.compath.kiddy.apps.util.FileUtils;
import me.compath.kiddy.apps.util.ImageUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_startup_signup)
public class StartupSignupFragment extends BaseFragment {
    private static final String TAG = StartupSignupFragment.class.getCanonicalName();

    /**
     * Leaves mode at its field default, SIGNUP.
     */
    public static StartupSignupFragment getInstance() {
        return new StartupSignupFragment_();
    }

    /**
     * The mode lives in a field, not in the arguments; onSaveInstanceState keeps it for a fragment
     * the system recreates.
     */
    public static StartupSignupFragment getInstance(Mode mode) {
    	StartupSignupFragment f = new StartupSignupFragment_();
        f.mode = mode;
        return f;
    }

    public enum Mode {
    	SIGNUP,
    	CREATE_FAMILY,
    }
    
    /**
     * Pixel limit used twice: as the crop's maximum width and height, and as the size handed to
     * the image optimizer after cropping.
     */
    private static final int MAX_CROP_SIZE = 640;

    /**
     * Decides which request signup() sends and where the final loaded-family event navigates;
     * saved under "mode" and read back in onCreate.
     */
    private Mode mode = Mode.SIGNUP;

    private String name;

    /**
     * Holds the int default 0 until a gender button is pressed; update() treats any value other
     * than GENDER_BOY as the second placeholder.
     */
    private int gender;

    private Bitmap photo;

    /**
     * Read only when building the analytics properties, as genderExisted.
     */
    private boolean genderSelected;

    private ProgressDialog progress;

    @ViewById(R.id.startup_signup_image_balloon)
    protected ImageView imageBalloon;

    @ViewById(R.id.startup_signup_image_photo)
    protected ImageButton imagePhoto;

    @ViewById(R.id.startup_signup_button_start)
    protected ImageButton buttonStart;

    @ViewById(R.id.startup_signup_input_name)
    protected EditText inputName;

    @ViewById(R.id.startup_signup_text_terms)
    protected TextView textTerms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = UiUtils.restoreStateSerializable(savedInstanceState, "mode", mode);
        progress = UiUtils.createProgressDialog(activity, R.string.progress_message_signup);
        // Must be registered before signup() runs, since every later step of registration arrives
        // through the onEvent methods below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mode", mode);
    }

    @AfterViews
    protected void afterViews() {
        textTerms.setMovementMethod(LinkMovementMethod.getInstance());
        inputName.requestFocus();
        // Draws the initial placeholder and disables the start button, because name is still null
        // and isNotEmpty(null) is false.
        update();
    }

    @Override
    public void onResume() {
        super.onResume();

        // とりあえず呼んどく
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        // Runs after unregistering, so no late Child creation can be handed a bitmap that is
        // already recycled.
        if (photo != null) {
            photo.recycle();
            photo = null;
        }

        // Drops the view's reference so it does not keep drawing the recycled bitmap.
        if (imagePhoto != null) {
            imagePhoto.setImageDrawable(null);
        }

        super.onDestroy();
    }

    @UiThread
    protected void update() {
        // The button depends only on the name: a whitespace-only name such as "  " still counts as
        // non-empty.
        buttonStart.setEnabled(StringUtils.isNotEmpty(name));

        // With no photo, a placeholder is chosen by gender and the balloon shows; a cropped photo
        // replaces the placeholder and hides the balloon.
        if (photo == null) {
            if (gender == Child.GENDER_BOY) {
                imagePhoto.setImageResource(R.drawable.signup_thumbnail);
            } else {
                imagePhoto.setImageResource(R.drawable.signup_thumbnail2);
            }
            imageBalloon.setVisibility(View.VISIBLE);
        } else {
            imagePhoto.setImageBitmap(photo);
            imageBalloon.setVisibility(View.GONE);
        }
    }

    @Click(R.id.startup_signup_image_photo)
    protected void selectPhoto() {
        // Passing the fragment makes the pick result come back to this fragment's onActivityResult
        // with Crop.REQUEST_PICK.
        Crop.pickImage(activity, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A successful pick starts the crop, and any crop result goes to handleCrop. A cancelled
        // pick and other request codes are ignored.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    private void beginCrop(final Uri source) {
        // Every crop writes to the same "cropped" file in the cache directory, replacing the
        // previous output.
        Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
        // Square output, at most 640 by 640, rotation allowed; started with this fragment so
        // Crop.REQUEST_CROP returns here.
        Crop.of(source, destination).asSquare().withMaxSize(MAX_CROP_SIZE, MAX_CROP_SIZE).enableRotation().start(activity, this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // Resolves the crop output to a file path, then loads it scaled to MAX_CROP_SIZE. A
            // cancelled crop, neither OK nor RESULT_ERROR, leaves photo unchanged.
            String path = FileUtils.getRealPath(activity, Crop.getOutput(result));
            photo = ImageUtils.optimizeImageForLibrary(activity, path, MAX_CROP_SIZE);
            update();
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(activity, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @TextChange(R.id.startup_signup_input_name)
    protected void setName(CharSequence text, TextView view, int before, int start, int count) {
        // Stores the full current text on every change, so name always mirrors the input field.
        name = text.toString();
        update();
    }

    @Click(R.id.startup_signup_button_boy)
    protected void selectBoy() {
        gender = Child.GENDER_BOY;
        genderSelected = true;
        update();
    }

    @Click(R.id.startup_signup_button_girl)
    protected void selectGirl() {
        gender = Child.GENDER_GIRL;
        genderSelected = true;
        update();
    }

    @Click(R.id.startup_signup_button_start)
    protected void signup() {
        progress.show();
        // Disabled so a second tap cannot send another request while one is pending; only the
        // failure branches below enable it again.
        buttonStart.setEnabled(false);

        // ここがモード別の違い
        switch(mode){
        // 新規登録の場合は統合してここ通過
        case SIGNUP:
        	// The result arrives as a User.Event of type SIGNUP.
        	User.signup();        	
        	break;
        // 既存ユーザーのかぞく新規作成のときはここ 
        case CREATE_FAMILY:
        	// The result arrives as a Family.Event of type CREATED.
        	Family family = new Family();
	    	family.create();
        	break;
        default:
        	break;
        }
    }

    /**
     * The second step in SIGNUP mode takes the new family id from the signup response. It builds
     * the child from the current name, gender and photo. On failure it closes the dialog,
     * re-enables the button and shows the server message.
     */
    public void onEvent(User.Event event) {
        if (event.getType() == BaseEvent.EventType.SIGNUP) {
            if (event.isSuccess()) {
	        	// 新規登録時のみきている
            	Child child = new Child();
            	child.setFamilyId(event.getResponse().getFamilyId());
            	child.setDisplayName(name);
            	child.setGender(gender);
                child.setImage(photo);
                child.create();
                
            } else {
                progress.dismiss();
                buttonStart.setEnabled(true);
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * The CREATE_FAMILY counterpart of the handler above takes the family id from the created
     * family's getId().
     */
    public void onEvent(Family.Event event) {
        if (event.getType() == BaseEvent.EventType.CREATED) {
            if (event.isSuccess()) {
            	Child child = new Child();
            	child.setFamilyId(event.getResponse().getId());  // 新しくできたファミリID
            	child.setDisplayName(name);
            	child.setGender(gender);
                child.setImage(photo);
                child.create();
                
            } else {
                progress.dismiss();
                buttonStart.setEnabled(true);
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The dialog closes for both outcomes. On success, SIGNUP mode logs a Mixpanel event and then
     * the family context is reloaded, whose LOADED event drives navigation. On failure only the
     * button is re-enabled.
     */
    public void onEvent(Child.Event event) {
        if (event.getType() == BaseEvent.EventType.CREATED) {
            if (progress != null) {
                progress.dismiss();
            }

            if (event.isSuccess()) {
            	 if(mode == Mode.SIGNUP) {
                // MixPanel用の設定
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("genderExisted", genderSelected ? "YES" : "NO");
                // Always "NO", because this screen collects no birthday.
                properties.put("birthdayExisted", "NO");
                properties.put("imageExisted", photo != null ? "YES" : "NO");
                MixpanelUtils.track("Register User - Register Child End", properties);
            	 }
         
                //
                // ここから次の画面へ進む準備
                //
                Child child = event.getChild();
		        // When the event carries no child, no load starts and nothing further happens on
		        // this screen.
		        if (child != null) {
		        	FamilyContext.getInstance().loadSelf();
		        	
		        }
            } else {
                buttonStart.setEnabled(true);
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Final step after a successful load. SIGNUP marks the v2 tutorial done and asks the host to
     * show the diary, so the host must be a StartupActivity for the cast to hold. CREATE_FAMILY
     * finishes the host activity, and a failed load only shows a message.
     */
    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        if (event.getType() == BaseEvent.EventType.LOADED) {
            if (event.isSuccess()) {
            	switch(mode){
            	case SIGNUP:
            		//
            		// 最終ステップへ移行。各TOPページへ行く
                    //
                    // v2チュートリアルを完了した
                    PreferenceUtils.setV2TutorialDone(true);
            		((StartupActivity)activity).showDiary(); 
            		
            		break;
            	case CREATE_FAMILY:
            		getActivity().finish();
            		break;
            	default:
            		break;
            	}
            } else {
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
