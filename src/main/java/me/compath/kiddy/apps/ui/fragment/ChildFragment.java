/*
 * Shows one child as a header photo above a two-page pager, profile then tagged entries, linked to
 * a tab header. The child comes from the argument or saved state. update() runs on each resume and
 * after a matching UPDATED Child.Event replaces the child. It binds the child's image, then on the
 * child's birthday swaps in a birthday placeholder when there is no image URL.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.ui.adapter.ChildPagerAdapter;
import me.compath.kiddy.apps.ui.widget.ChildPagerHeader;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_child)
public class ChildFragment extends BaseFragment {

    private static final String TAG = ChildFragment.class.getCanonicalName();

    @FragmentArg("child")
    protected Child child;

    @ViewById(R.id.child_photo)
    protected ImageView imagePhoto;

    @ViewById(R.id.child_header)
    protected ChildPagerHeader pagerHeader;

    @ViewById(R.id.child_pager)
    protected ViewPager viewPager;

    private ChildPagerAdapter pagerAdapter;

    public static ChildFragment getInstance(Child child) {
        ChildFragment fragment = new ChildFragment_();
        Bundle bundle = new Bundle();
        bundle.putParcelable("child", child);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the argument, so a child replaced by onEvent survives
        // recreation.
        child = UiUtils.restoreStateParcelable(savedInstanceState, "child", child);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @AfterViews
    protected void afterViews() {
        // The child fragment manager makes the pages owned by this fragment. Pages are added
        // profile first, then entries; showProfile and showEntry select them by ChildPagerHeader's
        // tab indexes.
        pagerAdapter = new ChildPagerAdapter(getChildFragmentManager(), activity);
        pagerAdapter.add(ChildProfileFragment_.class, child);
        pagerAdapter.add(ChildTaggedEntryFragment_.class, child);

        viewPager.setAdapter(pagerAdapter);

        // Attached after the adapter is set, so the header sees the filled pager.
        pagerHeader.setViewPager(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("child", child);
    }

    public void showEntry() {
        viewPager.setCurrentItem(ChildPagerHeader.TAB_INDEX_SECOND);
    }

    public void showProfile() {
        viewPager.setCurrentItem(ChildPagerHeader.TAB_INDEX_FIRST);
    }

    @UiThread
    protected void update() {
        activity.setTitle(R.string.child_title);

        if (child != null) {
            // The bound image stays unless every check below passes: a birthday that is set,
            // non-zero and not in the future, and no image URL.
            child.bindImage(imagePhoto);

            Calendar birthday = child.getBirthday();
            Calendar now = Calendar.getInstance();
            if (birthday == null || birthday.getTimeInMillis() == 0 || birthday.after(now)) {
                // No birthday information -> let normal setting
                return;
            } else if (!StringUtils.isEmpty(child.getImageUrl())) {
                // Already photo set -> let normal setting
                return;
            } else {
                // Month and day are compared, so this matches on every anniversary.
                if (birthday.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                        && birthday.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
                    // For birthday !!
                    imagePhoto.setImageResource(R.drawable.kidsetting_thumb_empty_bd);
                } else {
                    // For not today
                    imagePhoto.setImageResource(R.drawable.kidsetting_thumb_empty);
                }
            }
        }
    }

    /**
     * Only UPDATED events are handled, and only the shown child's update replaces it.
     */
    public void onEvent(Child.Event event) {
        if (event.getType() == BaseEvent.EventType.UPDATED) {
            if (event.isSuccess()) {
                if (child != null && child.getId() == event.getChild().getId()) {
                    child = event.getChild();
                    update();
                }
            } else {
                // A failed update shows its message whichever child it concerns.
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
