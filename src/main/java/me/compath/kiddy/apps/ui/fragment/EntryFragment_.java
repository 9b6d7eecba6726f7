/*
 * Wraps EntryFragment with view lookup, argument injection, click wiring and main-thread posting.
 * onCreate installs this instance's notifier while init_ registers the fragment as a listener and
 * reads the "entry" argument, then puts the previous notifier back. onCreateView keeps the root
 * view in contentView_, which findViewById searches. onViewCreated then triggers onViewChanged,
 * which binds every widget field, attaches click handlers and finally calls afterViews. Three
 * UI-changing methods are re-posted to the main looper, and FragmentBuilder_ creates instances
 * with the entry stored in the arguments bundle.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.ui.widget.ObservableScrollView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EntryFragment_ extends EntryFragment
    implements HasViews, OnViewChangedListener {

    /**
     * Matches the key under which the builder stores the entry and injectFragmentArguments_ reads
     * it, though both of those use the literal rather than this constant.
     */
    public final static String ENTRY_ARG = "entry";

    /**
     * Belongs to this instance; the listener registered in init_ lands here, and onViewCreated
     * fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Bound to the main looper, so posted work runs on the UI thread after the current message
     * finishes, even when the caller is already on that thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier swaps the shared current notifier, so the registration inside init_ adds
        // this fragment to onViewChangedNotifier_; restoring the previous one afterwards leaves
        // other components' registration untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the entry argument is already set when the superclass
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups at those times give
        // null widgets.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own view; only when it returns null is fragment_entry
        // inflated, unattached because the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_entry, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass teardown so findViewById no longer reaches the destroyed
        // hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    @SuppressWarnings({
            "SameReturnValue",
            "UnnecessaryLocalVariable",
            "ConstantConditions",
            "TryFinallyCanBeTryWithResources",
            "SimplifiableDeclaration",
            "UnusedAssignment",
            "PointlessBooleanExpression"
    })
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @SuppressWarnings({
            "SameReturnValue",
            "UnnecessaryLocalVariable",
            "ConstantConditions",
            "TryFinallyCanBeTryWithResources",
            "SimplifiableDeclaration",
            "UnusedAssignment",
            "PointlessBooleanExpression"
    })
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after the superclass has handled the new view, and leads to onViewChanged
        // with this fragment as the view source.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings({
            "SameReturnValue",
            "UnnecessaryLocalVariable",
            "ConstantConditions",
            "TryFinallyCanBeTryWithResources",
            "SimplifiableDeclaration",
            "UnusedAssignment",
            "PointlessBooleanExpression"
    })
    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout yields a null field; the listener blocks below skip such
        // widgets.
        buttonEditEntry = (ImageButton) hasViews.findViewById(R.id.entry_button_edit);
        textTitle = (TextView) hasViews.findViewById(R.id.entry_text_title);
        likeButton = (ImageButton) hasViews.findViewById(R.id.like_button);
        buttonRight = (ImageView) hasViews.findViewById(R.id.entry_button_right);
        imagePhoto = (ImageView) hasViews.findViewById(R.id.entry_photo);
        likeButtonText = (TextView) hasViews.findViewById(R.id.like_button_text);
        switchContainer = (FrameLayout) hasViews.findViewById(R.id.entry_switch_container);
        likeButtonOnPhoto = (ImageButton) hasViews.findViewById(R.id.like_button_on_photo);
        likeCountsText = (TextView) hasViews.findViewById(R.id.like_counts_text);
        entryContainer = (ObservableScrollView) hasViews.findViewById(R.id.entry_container);
        textSwitch = (TextView) hasViews.findViewById(R.id.entry_text_switch);
        likeCountsContainer = (ViewGroup) hasViews.findViewById(R.id.like_counts_container);
        buttonLeft = (ImageView) hasViews.findViewById(R.id.entry_button_left);
        textCount = (TextView) hasViews.findViewById(R.id.entry_text_count);
        tagContainer = (LinearLayout) hasViews.findViewById(R.id.entry_tag_container);
        textComment = (TextView) hasViews.findViewById(R.id.entry_text_comment);
        // Looks the tag up through the activity's fragment manager, not this fragment's parent;
        // the result is null if the activity is not a FragmentActivity or nothing has that tag,
        // and a fragment of another type there fails the cast.
        parentFragment = (EntryPagerFragment) findSupportFragmentByTag("entry");
        {
            // The share button has no field; it is looked up only to attach its listener.
            View view = hasViews.findViewById(R.id.entry_button_share);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        EntryFragment_.this.share();
                    }
                }
                    );
            }
        }
        if (likeButtonText!= null) {
            likeButtonText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EntryFragment_.this.likeButtonTextClicked();
                }
            }
                );
        }
        if (buttonEditEntry!= null) {
            buttonEditEntry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EntryFragment_.this.edit();
                }
            }
                );
        }
        if (likeButton!= null) {
            likeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EntryFragment_.this.likeButtonClicked();
                }
            }
                );
        }
        if (likeButtonOnPhoto!= null) {
            likeButtonOnPhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EntryFragment_.this.likeButtonOnPhotoClicked();
                }
            }
                );
        }
        if (textTitle!= null) {
            textTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EntryFragment_.this.editTitle();
                }
            }
                );
        }
        if (textComment!= null) {
            textComment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EntryFragment_.this.editComment();
                }
            }
                );
        }
        if (imagePhoto!= null) {
            imagePhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EntryFragment_.this.showLargeImage();
                }
            }
                );
        }
        // Called last, so afterViews sees every field bound and every listener attached.
        afterViews();
    }

    private android.support.v4.app.Fragment findSupportFragmentByTag(String tag) {
        android.support.v4.app.Fragment fragment = null;
        if ((getActivity() instanceof android.support.v4.app.FragmentActivity)) {
            android.support.v4.app.FragmentActivity activity_ = ((android.support.v4.app.FragmentActivity)(getActivity()));
            android.support.v4.app.FragmentManager fragmentManager_ = activity_.getSupportFragmentManager();
            fragment = fragmentManager_.findFragmentByTag(tag);
        }
        return fragment;
    }

    /**
     * Leaves entry unchanged when there are no arguments or no "entry" key.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey("entry")) {
                entry = ((Entry) args_.getSerializable("entry"));
            }
        }
    }

    @Override
    public void adjustLikedUi() {
        // Only queues the superclass call and returns at once, so the UI has not changed yet when
        // this method returns; update and enableGalleryMode below behave the same way.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                EntryFragment_.super.adjustLikedUi();
            }
        });
    }

    @Override
    public void update() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                EntryFragment_.super.update();
            }
        });
    }

    @Override
    public void enableGalleryMode(final boolean enabled) {
        // enabled is final so the queued Runnable can capture the value given at call time.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                EntryFragment_.super.enableGalleryMode(enabled);
            }
        });
    }

    /**
     * Collects arguments in the inherited args bundle; build attaches that bundle to a new
     * EntryFragment_.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, EntryFragment> {


        @Override
        public EntryFragment build() {
            EntryFragment_ fragment_ = new EntryFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ entry(Entry entry) {
            // Stored under "entry", the key injectFragmentArguments_ reads during onCreate.
            args.putSerializable("entry", entry);
            return this;
        }
    }
}
