/*
 * Subclass of LabeledEditText that inflates R.layout.labeled_edit_text into itself, finds the
 * title, input and underline views, and attaches their listeners. Each constructor runs init_,
 * which registers this object with its own OnViewChangedNotifier and sets the application field.
 * onFinishInflate then inflates the layout once and fires that notifier, which calls
 * onViewChanged; onViewChanged assigns the view fields, wires the listeners and ends with
 * afterViews. The build factories call onFinishInflate themselves, so an instance made in code
 * ends up in the same state as one inflated from XML.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LabeledEditText_ extends LabeledEditText
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout from being inflated twice when onFinishInflate runs more than once, for
     * example from build and again from a parent.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public LabeledEditText_(Context context) {
        super(context);
        init_();
    }

    public LabeledEditText_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static LabeledEditText build(Context context) {
        LabeledEditText_ instance = new LabeledEditText_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.labeled_edit_text, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // replaceNotifier is static, so this instance's notifier is swapped in only long enough
        // for the registration below to reach it. The previous notifier is put back at the end, so
        // views constructed around this one keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        application = KiddyApplication_.getInstance();
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static LabeledEditText build(Context context, AttributeSet attrs) {
        LabeledEditText_ instance = new LabeledEditText_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleView = ((TextView) hasViews.findViewById(R.id.labeled_edit_title));
        inputView = ((EditText) hasViews.findViewById(R.id.labeled_edit_input));
        underline = hasViews.findViewById(R.id.labeled_edit_underline);
        // The title view is looked up a second time only to attach the click listener, so a tap on
        // the label calls focusMe.
        View view_labeled_edit = hasViews.findViewById(R.id.labeled_edit_title);
        View.OnClickListener onClickListener = view -> focusMe();
        if (view_labeled_edit != null) {
            view_labeled_edit.setOnClickListener(onClickListener);
        }
        // The focus listener is attached only when the layout has the input id; focus changes are
        // passed to focusInputView with the view and the new state.
        if (inputView != null) {
            inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    focusInputView(hasFocus, view);
                }
            });
        }
        // afterViews runs last, after all three fields and both listeners are set, so it can rely
        // on them.
        afterViews();
    }

}
