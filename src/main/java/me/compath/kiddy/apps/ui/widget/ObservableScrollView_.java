/*
 * Subclass of ObservableScrollView with a build factory for each of its three constructors. Each
 * constructor runs init_, which installs this instance's notifier and puts the previous one
 * straight back, since nothing registers in between. onFinishInflate fires the notifier once and
 * then calls the parent's onFinishInflate. build creates an instance in code and calls
 * onFinishInflate itself, as layout inflation would.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ObservableScrollView_ extends ObservableScrollView
    implements HasViews
{

    /**
     * Makes the notification happen only on the first onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ObservableScrollView_(Context context) {
        super(context);
        init_();
    }

    public ObservableScrollView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ObservableScrollView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static ObservableScrollView build(Context context) {
        ObservableScrollView_ instance = new ObservableScrollView_(context);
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
        // The swap and immediate restore leave the static notifier as it was before construction.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static ObservableScrollView build(Context context, AttributeSet attrs) {
        ObservableScrollView_ instance = new ObservableScrollView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ObservableScrollView build(Context context, AttributeSet attrs, int defStyle) {
        ObservableScrollView_ instance = new ObservableScrollView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

}
