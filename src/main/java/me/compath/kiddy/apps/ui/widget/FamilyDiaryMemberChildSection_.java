/*
 * Builds FamilyDiaryMemberChildSection instances: inflates the section layout into the view, then
 * resolves sectionName and the application reference. build() runs onFinishInflate by hand because
 * the view is created in code, not inflated from XML. Each constructor runs init_, which registers
 * this view as the listener for view changes, so when onFinishInflate inflates and notifies,
 * onViewChanged binds sectionName before the base class sets its text.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FamilyDiaryMemberChildSection_ extends FamilyDiaryMemberChildSection implements HasViews, OnViewChangedListener {

	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public FamilyDiaryMemberChildSection_(Context context) {
		super(context);
		init_();
	}

	public FamilyDiaryMemberChildSection_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static FamilyDiaryMemberChildSection build(Context context) {
		FamilyDiaryMemberChildSection_ instance = new FamilyDiaryMemberChildSection_(context);
		// Calling onFinishInflate here performs the inflation; without it the layout would never
		// be attached and sectionName would stay null.
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		// The flag makes inflation happen only once even if onFinishInflate is called again, for
		// example by both build() and the framework.
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.family_diary_member_section, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// The instance's own notifier is swapped in so the listener registration lands on it, and
		// the previous notifier is restored afterwards so nesting with other views keeps working.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		application = KiddyApplication_.getInstance();
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	public static FamilyDiaryMemberChildSection build(Context context, AttributeSet attrs) {
		FamilyDiaryMemberChildSection_ instance = new FamilyDiaryMemberChildSection_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Runs from notifyViewChanged right after inflation, binding the label view from the
		// freshly inflated layout.
		sectionName = (TextView) hasViews.findViewById(R.id.family_diary_member_section_name);
	}

}
