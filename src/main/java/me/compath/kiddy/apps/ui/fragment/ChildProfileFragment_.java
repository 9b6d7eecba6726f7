/*
 * Subclass that puts the annotations of ChildProfileFragment into effect. In onCreate it copies
 * the "child" argument into the field. It keeps the inflated root so that findViewById can search
 * it. When the view is created it binds each annotated view field, finds the parent fragment by
 * tag, attaches the click handlers and then calls afterViews. update() is rerouted through a
 * main-looper Handler, so every redraw runs later on the UI thread. A builder offers another way
 * to create the fragment with its argument.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.Child;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChildProfileFragment_
    extends ChildProfileFragment
    implements HasViews, OnViewChangedListener
{

    public final static String CHILD_ARG = "child";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current while init_ registers this fragment as a
        // listener, then puts back the previous notifier so other components' registrations are
        // not redirected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Root view of the fragment's layout; it is set in onCreateView and cleared in onDestroyView.
     */
    private View contentView_;

    @Override
    public View findViewById(int id) {
        // Before onCreateView and after onDestroyView there is no layout, so every lookup returns
        // null.
        if (contentView_ == null) {
            return null;
        } else {
            return contentView_.findViewById(id);
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the annotated layout only when the superclass supplies no view. It passes false
        // so the container does not attach it; the framework adds the returned view itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_child_profile, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    /**
     * Bound to the main looper, so posted redraws always run on the UI thread whatever thread
     * calls update().
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged on this fragment, which binds the views. This happens only after the
        // root exists, so findViewById can resolve the ids.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        textHappyBirthday = ((TextView) hasViews.findViewById(R.id.child_birthday_happybirthday));
        textBirthdayJaMonth = ((TextView) hasViews.findViewById(R.id.child_birthday_ja_month));
        popupChild = ((ImageView) hasViews.findViewById(R.id.child_profile_popup));
        textAgeYear = ((TextView) hasViews.findViewById(R.id.child_age_year));
        textPhotoLabel = ((TextView) hasViews.findViewById(R.id.child_tagged_photo_label));
        textBirthdayJaDateLabel = ((TextView) hasViews.findViewById(R.id.child_birthday_ja_date_label));
        dummyContent = hasViews.findViewById(R.id.child_dummy_header_content);
        textBirthdayEnMonth = ((TextView) hasViews.findViewById(R.id.child_birthday_en_month));
        textAgeYearLabel = ((TextView) hasViews.findViewById(R.id.child_age_year_label));
        textBirthdayEnDateLabel = ((TextView) hasViews.findViewById(R.id.child_birthday_en_date_label));
        buttonToEntry = ((ImageButton) hasViews.findViewById(R.id.child_button_to_entry));
        textName = ((TextView) hasViews.findViewById(R.id.child_text_name));
        textPhotoCount = ((TextView) hasViews.findViewById(R.id.child_tagged_photo_count));
        textBirthdayEnDate = ((TextView) hasViews.findViewById(R.id.child_birthday_en_date));
        textAgeMonth = ((TextView) hasViews.findViewById(R.id.child_age_month));
        textBirthdayJaMonthLabel = ((TextView) hasViews.findViewById(R.id.child_birthday_ja_month_label));
        buttonToEdit = ((ImageButton) hasViews.findViewById(R.id.child_button_edit));
        textBirthdayCountdown = ((TextView) hasViews.findViewById(R.id.child_birthday_countdown));
        textBirthdayJaDate = ((TextView) hasViews.findViewById(R.id.child_birthday_ja_date));
        textAgeMonthLabel = ((TextView) hasViews.findViewById(R.id.child_age_month_label));
        // The parent is looked up again each time the view is created. It is null when the host is
        // not a FragmentActivity or has no fragment tagged "child".
        parentFragment = ((ChildFragment) findSupportFragmentByTag("child"));
        {
            if (buttonToEdit != null) {
                buttonToEdit.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ChildProfileFragment_.this.showEdit();
                    }
                }
                );
            }
        }
        {
            if (buttonToEntry != null) {
                buttonToEntry.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ChildProfileFragment_.this.showEntry();
                    }
                }
                );
            }
        }
        {
            if (popupChild!= null) {
                popupChild.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ChildProfileFragment_.this.hideChildPopup();
                    }
                }
                );
            }
        }
        // Called last, after every field and parentFragment is bound, because afterViews uses
        // popupChild and the parent's view.
        afterViews();
    }

    private Fragment findSupportFragmentByTag(String tag) {
        Fragment fragment;
        if (getActivity() instanceof FragmentActivity) {
            FragmentActivity activity_ = ((FragmentActivity) getActivity());
            fragment = activity_.getSupportFragmentManager().findFragmentByTag(tag);
        } else {
            fragment = null;
        }
        return fragment;
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // The field is set only when the key is present; otherwise it keeps whatever value it
            // had.
            if (args_.containsKey(CHILD_ARG)) {
                child = ((Child) args_.getParcelable(CHILD_ARG));
            }
        }
    }

    @Override
    public void update() {
        // Posting delays the redraw to a later turn of the main loop, even when update() is called
        // on the UI thread, for example from onResume or an event handler.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                ChildProfileFragment_.super.update();
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ChildProfileFragment>
    {


        @Override
        public ChildProfileFragment build() {
            ChildProfileFragment_ fragment_ = new ChildProfileFragment_();
            // Passes the builder's argument bundle on, so the "child" set through child() reaches
            // injectFragmentArguments_.
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ child(Child child) {
            args.putParcelable(CHILD_ARG, child);
            return this;
        }

    }

}
