/*
 * Shows the members of one family: a header for the family, a section of joined children, and the
 * joined users grouped by role. Each resume requests the family through Family.getFamily, and the
 * Family.Event that answers it stores the family, redraws the header, then either draws children
 * and users at once (when they are already loaded) or starts loading them. Children and users
 * loaded later arrive as EventBus events, and each is accepted only when its source is the very
 * object this fragment holds. The fragment stays registered from onCreate to onDestroy, so events
 * are also handled while it is paused.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.List;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.model.Children;
import me.compath.kiddy.apps.model.Family;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.model.Users;
import me.compath.kiddy.apps.ui.dialog_fragment.AddMemberDialog;
import me.compath.kiddy.apps.ui.widget.FamilyDiaryMemberChildCell;
import me.compath.kiddy.apps.ui.widget.FamilyDiaryMemberChildSection;
import me.compath.kiddy.apps.ui.widget.FamilyDiaryMemberHeader;
import me.compath.kiddy.apps.ui.widget.FamilyDiaryMemberUserCell;
import me.compath.kiddy.apps.ui.widget.FamilyDiaryMemberUserSection;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * Family Diary Member > メンバー一覧画面
 */
@EFragment(R.layout.fragment_family_diary_member_list)
public class FamilyDiaryMemberListFragment extends BaseFragment {

	private static final String TAG = FamilyDiaryMemberListFragment.class.getCanonicalName();

	/**
	 * 家族.
	 */
	FamilyContext.FamilyObject familyObject;

	/**
	 * Holds one header view, rebuilt on every family load.
	 */
	@ViewById(R.id.family_diary_member_list_fragment_header_wrap)
	protected LinearLayout headerWrap;

	/**
	 * Holds a section title followed by one cell per child.
	 */
	@ViewById(R.id.family_diary_member_list_fragment_child_wrap)
	protected LinearLayout childWrap;

	/**
	 * Holds, for each role that has users, a section view followed by that role's user cells.
	 */
	@ViewById(R.id.family_diary_member_list_fragment_user_wrap)
	protected LinearLayout userWrap;

	/**
	 * Returns null when the fragment holds no family; loadChildren then does nothing.
	 */
	private Children getCurrentChildren() {
		return familyObject == null ? null : familyObject.getJoinedChildren();
	}

	private Users getCurrentUsers() {
		return familyObject == null ? null : familyObject.getJoinedUsers();
	}

	/**
	 * インスタンス取得.
	 * 
	 * @param familyObject
	 * @return
	 */
	public static FamilyDiaryMemberListFragment getInstance(FamilyContext.FamilyObject familyObject) {
		// The generated subclass does the view injection and click wiring. The family is set as a
		// plain field, not a fragment argument, so a fragment rebuilt by the system has none.
		FamilyDiaryMemberListFragment fragment = new FamilyDiaryMemberListFragment_();
		fragment.familyObject = familyObject;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.getSupportActionBar().setTitle(activity.getString(R.string.manage_family_diary_title));
		// Requesting the family on every resume refreshes the members each time the screen comes
		// back into view.
		loadFamily();
	}

	private void loadFamily() {
		if (familyObject == null || familyObject.getFamily() == null) {
			return;
		} else {
			// Nothing is returned here; the result arrives as a Family.Event handled by
			// onEvent(Family.Event).
			Family.getFamily(false);
		}
	}

	private void loadChildren() {
		if (getCurrentChildren() != null) {
			// A collection already loaded successfully is drawn at once; otherwise loading starts
			// and drawing waits for its LOADED event in childrenLoaded.
			if (!getCurrentChildren().getLoadStatus().isSuccess()) {
				getCurrentChildren().loadChildren();
			} else {
				updateChildren();
			}
		}

	}

	private void loadUsers() {
		if (getCurrentUsers() != null) {
			// Same rule as for children: a failed or unfinished load is retried, and drawing waits
			// for usersLoaded.
			if (!getCurrentUsers().getLoadStatus().isSuccess()) {
				getCurrentUsers().loadUsers();
			} else {
				updateUsers();
			}
		}
	}

	@UiThread
	protected void updateHeader() {
		if (familyObject != null) {
			headerWrap.removeAllViews();
			FamilyDiaryMemberHeader header = FamilyDiaryMemberHeader.getInstance(activity);
			header.bind(familyObject);
			headerWrap.addView(header);
		}
	}

	@UiThread
	protected void updateChildren() {
		List<Child> children = getCurrentChildren().getChildren();

		// The views are cleared first, so a null or empty list leaves no cells.
		childWrap.removeAllViews();
		if (CollectionUtils.isNotEmpty(children)) {
			// The section title is added once, and only when there is at least one child.
			childWrap.addView(FamilyDiaryMemberChildSection.getInstance(activity));
			for (Child child : children) {
				FamilyDiaryMemberChildCell cell = FamilyDiaryMemberChildCell.getInstance(activity);
				cell.bind(child);
				childWrap.addView(cell);
			}
		}
	}

	@UiThread
	protected void updateUsers() {
		List<User> users = getCurrentUsers().getUsers();

		userWrap.removeAllViews();
		if (CollectionUtils.isNotEmpty(users)) {
			// The array sets the display order: ADMIN, then CAN_POST, then CAN_VIEW. A user with
			// any other role, or none, gets no cell.
			User.UserRole[] userRoles = new User.UserRole[] { User.UserRole.ADMIN, User.UserRole.CAN_POST, User.UserRole.CAN_VIEW };
			for (final User.UserRole userRole : userRoles) {
				// select builds a new collection of the users whose role equals this pass's role,
				// keeping their order. For example, users A(ADMIN), B(CAN_VIEW) and C(ADMIN) give
				// an ADMIN section with A and C, then a CAN_VIEW section with B, and no CAN_POST
				// section.
				List<User> roleUsers = (List<User>) CollectionUtils.select(users, new Predicate() {
					public boolean evaluate(Object input) {
						return userRole == ((User) input).getUserRole();
					}
				});
				if (CollectionUtils.isNotEmpty(roleUsers)) {
					FamilyDiaryMemberUserSection userSection = FamilyDiaryMemberUserSection.getInstance(activity);
					userSection.bind(userRole);
					userWrap.addView(userSection);

					for (User user : roleUsers) {
						FamilyDiaryMemberUserCell cell = FamilyDiaryMemberUserCell.getInstance(activity);
						cell.bind(user);
						userWrap.addView(cell);
					}
				}
			}
		}
	}

	/**
	 * メンバー追加.
	 */
	@Click(R.id.family_diary_member_list_fragment_add_member_button)
	public void showAddDialog() {
		AddMemberDialog dialogFragment = AddMemberDialog.newInstance();
		dialogFragment.show(activity.getFragmentManager(), null);
	}

	/**
	 * children events.
	 * @param event
	 */
	public void onEvent(Children.Event event) {
		// Comparison is by identity, so events from any other Children instance are ignored.
		if (getCurrentChildren() == event.getSource()) {
			switch (event.getType()) {
				case LOADED:
					childrenLoaded(event);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Handle children loaded.
	 * 
	 * @param event
	 *            children event.
	 */
	private void childrenLoaded(Children.Event event) {
		if (event.isSuccess()) {
			updateChildren();
		} else {
			// On failure the cells already shown stay, since nothing was removed.
			Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * users events.
	 * 
	 * @param event
	 */
	public void onEvent(Users.Event event) {
		// Same identity filter as for children.
		if (getCurrentUsers() == event.getSource()) {
			switch (event.getType()) {
				case LOADED:
					usersLoaded(event);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Handle users loaded.
	 * 
	 * @param event
	 *            users event.
	 */
	private void usersLoaded(Users.Event event) {
		if (event.isSuccess()) {
			updateUsers();
		} else {
			Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	public void onEvent(Family.Event event) {
		// A failed event carries no family, so only successful ones are matched by id.
		if (event.isSuccess() && familyObject.getFamily().getId() != event.getResponse().getId()) {
			return;
		}
		// A failed event from any family passes the id check above, so its message is shown here
		// even when another family's load failed.
		if (event.getType() == BaseEvent.EventType.LOADED) {
			if (event.isSuccess()) {
				// Stored before the header is drawn, so header.bind(familyObject) sees the newly
				// loaded family.
				familyObject.setFamily(event.getResponse());
				updateHeader();
				// Children and users are requested only after the family itself has loaded.
				loadChildren();
				loadUsers();
			} else {
				Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
