/*
 * Subclass of TagToggleButton that loads the on and off drawables into iconOn and iconOff. It has
 * a build factory for each constructor. Each constructor runs init_ after the parent constructor
 * and its initialize have finished, then redraws so the icon matches the current checked state.
 * onFinishInflate fires the notifier once and then calls the parent's onFinishInflate.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import me.compath.kiddy.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TagToggleButton_ extends TagToggleButton
    implements HasViews
{

    /**
     * Keeps the notifier from firing more than once when onFinishInflate is called again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TagToggleButton_(Context context) {
        super(context);
        init_();
    }

    public TagToggleButton_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public TagToggleButton_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static TagToggleButton build(Context context, AttributeSet attrs, int defStyle) {
        TagToggleButton_ instance = new TagToggleButton_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Loads the drawables from this view's context, which affects theme and density.
        Resources resources_ = this.getContext().getResources();
        iconOn = resources_.getDrawable(R.drawable.entry_btn_tag_on);
        iconOff = resources_.getDrawable(R.drawable.entry_btn_tag_off);
        // Without this call the button keeps the null icon drawn during construction until
        // setChecked is next called.
        updateIcon();
        // Restores the previous static notifier so views constructed afterwards do not register
        // with this one.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static TagToggleButton build(Context context, AttributeSet attrs) {
        TagToggleButton_ instance = new TagToggleButton_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static TagToggleButton build(Context context) {
        TagToggleButton_ instance = new TagToggleButton_(context);
        instance.onFinishInflate();
        return instance;
    }

}
