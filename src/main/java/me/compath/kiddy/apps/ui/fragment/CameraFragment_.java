/*
 * Subclass of CameraFragment that binds its views and listeners and moves the annotated methods
 * onto the right threads. onCreate installs this instance's notifier around init_ so that the
 * fragment registers itself as the view listener. onViewCreated then fires onViewChanged, which
 * looks up every view, attaches the click and touch handlers and finally calls afterViews.
 * afterSaveImage and beforeSaveImage are posted to the main looper, and saveImage runs on the
 * BackgroundExecutor.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CameraFragment_
    extends CameraFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Each instance has its own notifier, so one fragment's registration cannot reach another
     * fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    /**
     * Null before onCreateView and after onDestroyView, which makes findViewById return null
     * during those periods.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registration in init_ land on this fragment's notifier, and the
        // previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to inflating fragment_camera when the superclass supplies no view.
            contentView_ = inflater.inflate(R.layout.fragment_camera, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass call so that lookups made during teardown return null.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        application = KiddyApplication_.getInstance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after the superclass call binds the views only once the view hierarchy is
        // complete.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every listener below is attached only when its view exists in the layout.
        buttonSwitch = ((ImageButton) hasViews.findViewById(R.id.post_camera_button_switch));
        previewContainer = ((ViewGroup) hasViews.findViewById(R.id.post_camera_preview_container));
        buttonLibrary = ((ImageButton) hasViews.findViewById(R.id.post_camera_button_library));
        buttonShutter = ((ImageButton) hasViews.findViewById(R.id.post_camera_button_shutter));
        imageBalloon = ((ImageView) hasViews.findViewById(R.id.post_camera_image_balloon));
        buttonFlash = ((ImageButton) hasViews.findViewById(R.id.post_camera_button_flash));
        if (buttonFlash!= null) {
            buttonFlash.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onFlashClick();
                }

            });
        }
        if (buttonLibrary!= null) {
            buttonLibrary.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    selectPhoto();
                }

            });
        }
        if (imageBalloon!= null) {
            imageBalloon.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    hideBalloon();
                }

            });
        }
        if (buttonShutter!= null) {
            buttonShutter.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onShutterClick();
                }

            });
        }
        if (buttonSwitch!= null) {
            buttonSwitch.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    switchCamera();
                }

            });
        }
        if (previewContainer!= null) {
            previewContainer.setOnTouchListener(new View.OnTouchListener() {


                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    CameraFragment_.this.onPreviewClick(motionEvent);
                    // Returning true consumes the whole gesture, so the container keeps receiving
                    // its later touch events as well.
                    return true;
                }

            });
        }
        // Called last because afterViews uses previewContainer, buttonSwitch and buttonFlash,
        // which must already be bound.
        afterViews();
    }

    @Override
    public void afterSaveImage(final String path) {
        // Always posts, even from the main thread, so the superclass method runs on a later loop
        // pass.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                CameraFragment_.super.afterSaveImage(path);
            }

        });
    }

    @Override
    public void beforeSaveImage() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                CameraFragment_.super.beforeSaveImage();
            }

        });
    }

    @Override
    public void saveImage(final byte[] data) {
        // Any Throwable from the save is passed to the default uncaught-exception handler instead
        // of being lost on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CameraFragment_.super.saveImage(data);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, CameraFragment>
    {


        @Override
        public CameraFragment build() {
            // Builds the concrete subclass and gives it the arguments collected by the builder.
            CameraFragment_ fragment_ = new CameraFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
