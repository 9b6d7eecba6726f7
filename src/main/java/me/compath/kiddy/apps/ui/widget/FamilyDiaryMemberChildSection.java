/*
 * A fixed section header in the family diary member list whose label is always the child-section
 * string resource. Instances come from getInstance, and the label is set during inflation.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.family_diary_member_section)
public class FamilyDiaryMemberChildSection extends LinearLayout {
	@SuppressWarnings("unused")
	private static final String TAG = FamilyDiaryMemberChildSection.class.getCanonicalName();

	public static FamilyDiaryMemberChildSection getInstance(final Context context) {
		return FamilyDiaryMemberChildSection_.build(context);
	}

	@App
	protected KiddyApplication application;

	@ViewById(R.id.family_diary_member_section_name)
	protected TextView sectionName;

	public FamilyDiaryMemberChildSection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FamilyDiaryMemberChildSection(Context context) {
		super(context);
	}

	/**
	 * Setting the text before calling super relies on sectionName having been injected first,
	 * which the subclass's onFinishInflate does before it calls up to this method.
	 */
	@Override
	public void onFinishInflate() {
		sectionName.setText(getContext().getString(R.string.manage_family_diary_child_section_name));
		super.onFinishInflate();
	}
}
