/*
 * A member row in the family diary screen that shows one child's photo and display name and opens
 * that child's screen when its context area is tapped. Callers create it through getInstance, bind
 * a Child, and may choose whether the views refresh at once or through the UI-thread update path.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.ui.activity.ChildActivity;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.family_diary_member_cell)
public class FamilyDiaryMemberChildCell extends LinearLayout {
	@SuppressWarnings("unused")
	private static final String TAG = FamilyDiaryMemberChildCell.class.getCanonicalName();

	/**
	 * Builds the subclass, which inflates the cell layout and injects the view fields; the plain
	 * constructors alone do not do this.
	 */
	public static FamilyDiaryMemberChildCell getInstance(final Context context) {
		return FamilyDiaryMemberChildCell_.build(context);
	}

	@App
	protected KiddyApplication application;

	@ViewById(R.id.family_diary_member_cell_photo)
	protected ImageView imagePhoto;
	@ViewById(R.id.family_diary_member_cell_member_name)
	protected TextView childName;

	private Child child;

	public FamilyDiaryMemberChildCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FamilyDiaryMemberChildCell(Context context) {
		super(context);
	}

	public void bind(final Child child) {
		bind(child, true);
	}

	/**
	 * Passing true refreshes on the calling thread, which must then be the UI thread; passing
	 * false routes through update.
	 */
	public void bind(final Child child, final boolean updateImmediate) {
		this.child = child;
		if (updateImmediate) {
			updateImmediate();
		} else {
			update();
		}
	}

	@UiThread
	protected void update() {
		updateImmediate();
	}

	/**
	 * Needs a bound child and injected views; called before bind it dereferences a null child.
	 */
	protected void updateImmediate() {
		child.bindImage(imagePhoto);
		childName.setText(child.getDisplayName());
	}


	/**
	 * Opens the child screen in "view" mode for the child last bound.
	 */
	@Click(R.id.family_diary_member_cell_context)
	public void editChild() {
		ChildActivity.start(getContext(), child, "view");
	}
}
