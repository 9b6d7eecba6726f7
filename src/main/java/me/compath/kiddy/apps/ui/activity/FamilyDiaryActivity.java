/*
 * Shows the current family's member list, using the same refresh-or-wait-for-LOADED pattern as the
 * family activity screen. The list fragment's FamilyObject is cached. When a
 * FamilyDiaryMemberHeader is posted on the EventBus, that cached object opens the family edit
 * fragment in the same container.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.fragment.FamilyDiaryMemberListFragment;
import me.compath.kiddy.apps.ui.fragment.FamilyEditFragment;
import me.compath.kiddy.apps.ui.widget.FamilyDiaryMemberHeader;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_family_diary)
public class FamilyDiaryActivity extends BaseActivity {

    private static final String TAG = FamilyDiaryActivity.class.getCanonicalName();

    /**
     * Set each time the member list is shown, and later handed to the edit fragment.
     */
    private FamilyContext.FamilyObject familyObject;

    public static void start(Context context) {
        Intent intent = new Intent(context, FamilyDiaryActivity_.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @AfterViews
    protected void afterViews() {
        // When refresh() returns false, the list appears only after a successful
        // CurrentFamilyEvent arrives.
        if (FamilyContext.refresh()) {
            showFamilyDiaryMemberListFragment();
        }

    }

    private void showFamilyDiaryMemberListFragment() {
        familyObject = FamilyContext.getInstance().getCurrentFamilyObject();
        Fragment fragment = FamilyDiaryMemberListFragment.getInstance(familyObject);
        UiUtils.showFragment(this, R.id.family_diary_fragment_container, fragment, null, false);
    }

    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        if (event.getType() == BaseEvent.EventType.LOADED) {
            if (event.isSuccess()) {
                showFamilyDiaryMemberListFragment();
            } else {
                Toast.makeText(this, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The header itself is the EventBus event. It uses the familyObject cached when the list was
     * shown, which is still null if no list has been shown yet.
     */
    public void onEvent(FamilyDiaryMemberHeader header) {
        Fragment fragment = FamilyEditFragment.getInstance(familyObject);
        // This call passes true as its last argument, while the member list passes false.
        UiUtils.showFragment(this, R.id.family_diary_fragment_container, fragment, null, true);
    }
}
