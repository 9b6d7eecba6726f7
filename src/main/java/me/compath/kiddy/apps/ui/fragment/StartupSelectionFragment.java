package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.StartupActivity;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment for the main startup splash screen.
 * 
 */
@EFragment(R.layout.fragment_startup_selection)
public class StartupSelectionFragment extends BaseFragment {

    /**
     * Name of this class.
     */
    private static final String TAG = StartupSelectionFragment.class.getCanonicalName();
    
    /**
     * Splash image button.
     */
    @ViewById(R.id.startup_selection_button_splash)
    protected ImageButton imageSplash;
    
    /**
     * True to indicate that the splash screen has been hidden, false otherwise.
     */
    private boolean splashHidden;
    
    /**
     * Creates a new instance of this fragment.
     * 
     * @return an instance of this class.
     */
    public static StartupSelectionFragment getInstance() {
        // Returns the AndroidAnnotations subclass, which binds the splash view and the click
        // handlers.
        return new StartupSelectionFragment_();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        splashHidden = UiUtils.restoreStateBoolean(savedInstanceState, "splashHidden", splashHidden);
        // Event names are sent verbatim to Mixpanel, so changing the text starts a separate event
        // series.
        MixpanelUtils.track("Welcome2 - Start");
	}
    
    /**
     * Running on the UI thread, refreshes and manages the view according to
     * the current state of the splash screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // Hide the splash screen immediately if it was already hidden
        if (splashHidden) {
            // The splash is already hidden, so drop it at once without replaying the fade.
            imageSplash.setVisibility(View.GONE);
        }
        
        // Otherwise let the splash show for the defined display time, and then 
        // hide it with an animation effect
        else {
            // The wait runs off the main thread. hideSplash is @UiThread, so its view work is
            // posted back to the main thread.
            Thread splashTimerThread = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        // An interrupted wait just ends early, and the splash is still hidden.
                        Log.e(TAG, "initialize", e);
                    }
                    hideSplash();
                }

            });
            splashTimerThread.start();
        }
    }
    
    /**
     * Stores values to be used for the next run in the bundle.
     * 
     * @param outState
     *            bundle to store the state of the fragment object.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("splashHidden", splashHidden);
    }

    /**
     * User has pressed the splash image, hide it immediately.
     */
    @Click(R.id.startup_selection_button_splash)
    protected void onSplashClick() {
        hideSplash();
    }

    /**
     * Hides the splash screen with an animation.
     */
    @UiThread
    protected void hideSplash() {
        // Both the timer and a tap reach here. Setting splashHidden before animating makes any
        // later call a no-op.
        if (!splashHidden) {
            splashHidden = true;
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            // Fades from opaque to transparent over 1000 ms, so an untouched splash disappears
            // about 4 s after resume (3 s wait plus 1 s fade).
            animation.setDuration(1000);
            animation.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                    // NOOP
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOOP
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The fade does not change visibility, and the view returns to full opacity
                    // when it ends. Setting it GONE here keeps it hidden and stops it taking taps.
                    imageSplash.setVisibility(View.GONE);
                }
            });
            imageSplash.startAnimation(animation);
        }
    }
    
	/**
	 * The user wants to login using email and password.
	 */
    @Click(R.id.startup_selection_button_login)
    protected void showLogin() {
        MixpanelUtils.track("Log in - Start");
	    ((StartupActivity) activity).showLogin();
	}

	/**
	 * The user wants to signup using email and password.
	 */
    @Click(R.id.startup_selection_button_signup)
    protected void showSignup() {
        MixpanelUtils.track("Register User - Start");
        ((StartupActivity) activity).showSignup();
    }

    /**
     * The user wants to enter an invitation code.
     */
    @Click(R.id.startup_selection_button_invitecode_continue)
    protected void showInvitecode() {
        MixpanelUtils.track("Enter invitation code - Start");
        ((StartupActivity) activity).showInvitecode();
    }
}
