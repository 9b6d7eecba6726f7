/*
 * Screen offered when there is no family diary: one button opens the create-family screen and the
 * other opens the invitation-code screen to join an existing diary.
 */
package me.compath.kiddy.apps.ui.fragment;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.activity.CreateFamilyActivity;
import me.compath.kiddy.apps.ui.activity.EnterInvitationCodeActivity;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_empty)
public class EmptyFragment extends BaseFragment {

  private static final String TAG = EmptyFragment.class.getCanonicalName();

  public static EmptyFragment getInstance() {
    return new EmptyFragment_();
  }

  @Click(R.id.dairy_over_create_create_button)
  public void showCreateFamily() {
    CreateFamilyActivity.start(getActivity());
  }

  @Click(R.id.dairy_over_create_join_button)
  public void joinDiary() {
    EnterInvitationCodeActivity.start(getActivity());
  }

}
