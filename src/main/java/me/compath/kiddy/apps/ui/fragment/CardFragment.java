/*
 * Shows the card layout and sets the host activity's title to card_title when the fragment is
 * created and again every time it resumes.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;

import me.compath.kiddy.R;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_card)
public class CardFragment extends BaseFragment {
	private static final String TAG = CardFragment.class.getCanonicalName();

	public static CardFragment getInstance() {
		return new CardFragment_();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().setTitle(R.string.card_title);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Setting the title again puts it back whenever the fragment returns to the foreground.
		getActivity().setTitle(R.string.card_title);
	}

}
