/*
 * Lists the entries in which the child is tagged, in pages of 30, through a
 * ChildTaggedEntryAdapter in a ListView whose scrolling moves the shared pager header. onResume
 * asks TaggedChildEntries for the first page if nothing is loaded yet. Results come back over
 * EventBus: the first page replaces the adapter content, and later pages are appended.
 * taggedEntries mirrors what the adapter holds; it gives the offset for the next page and the
 * position of a tapped entry. The adapter sends its cells' clicks to onClick here, which opens an
 * entry, shows help, switches to the profile or loads more.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.TaggedChildEntries;
import me.compath.kiddy.apps.ui.activity.EntryActivity;
import me.compath.kiddy.apps.ui.adapter.ChildTaggedEntryAdapter;
import me.compath.kiddy.apps.ui.widget.ChildHeaderScrollManager;
import me.compath.kiddy.apps.ui.widget.ChildPagerHeader;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.FragmentByTag;
import org.androidannotations.annotations.UiThread;
import org.apache.commons.collections.CollectionUtils;

@EFragment
public class ChildTaggedEntryFragment extends BaseListFragment implements View.OnClickListener {

    private static final String TAG                 = ChildTaggedEntryFragment.class.getCanonicalName();

    private ChildTaggedEntryAdapter adapter;
    @FragmentArg("child")
    protected Child child;
    @FragmentByTag("child")
    protected ChildFragment parentFragment;
    private ChildPagerHeader pagerHeader;

    private TaggedChildEntries entries;
    private ListView           listView;

    /**
     * Every entry loaded so far, in load order. Its size is the offset of the next page, and its
     * indexes are the positions passed to EntryActivity.
     */
    private ArrayList<Entry> taggedEntries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        child = UiUtils.restoreStateParcelable(savedInstanceState, "child", child);
        // Needs the parent fragment "child" and its view to exist already, since the header is
        // read from that view here.
        parentFragment = (ChildFragment)activity.getSupportFragmentManager().findFragmentByTag("child");
        pagerHeader = parentFragment.getView().findViewById(R.id.child_header);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // taggedEntries is recreated with each view, so after the view is rebuilt onResume loads
        // again from offset 0 and the first result replaces the adapter content.
        entries = FamilyContext.getInstance().getCurrentFamilyObject().getChildEntries();
        taggedEntries = new ArrayList<Entry>();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @AfterViews
    protected void afterViews() {
        // The fragment itself is passed as the click listener, so adapter cell clicks arrive in
        // onClick.
        adapter = new ChildTaggedEntryAdapter(getActivity(), pagerHeader, child, this);
        setListAdapter(adapter);

        listView = getListView();
        listView.setDivider(null);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnScrollListener(new ChildHeaderScrollManager(pagerHeader, ChildPagerHeader.TAB_INDEX_SECOND));
        listView.setVerticalScrollBarEnabled(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the first page only when nothing is loaded yet, so returning to a filled list
        // does not fetch it again.
        if (CollectionUtils.isEmpty(taggedEntries)) {
            entries.loadEntriesOf(child, 0, 30);
        }
        update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("child", child);
    }

    @UiThread
    protected void update() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.child_tagged_entry_cell_image_frame: {
                Entry entry = (Entry)view.getTag();
                // Entries the list does not hold give -1 and are ignored.
                int position = taggedEntries.indexOf(entry);
                if (position < 0) {
                    break;
                }

                try {
                    // Writes the whole loaded list to a private file, overwriting any earlier one,
                    // and EntryActivity gets only the index. If writing fails, the error is logged
                    // and the activity is still started.
                    FileOutputStream fos = activity.openFileOutput("entries.dat", Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(taggedEntries);
                    oos.close();
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                EntryActivity.start(activity, position);
                break;
            }
            case R.id.child_tagged_entry_button_help:
                UiUtils.createImageDialog(activity, R.drawable.popup_nametag, null).show();
                break;
            case R.id.child_button_to_profile:
                parentFragment.showProfile();
                break;
            case R.id.child_tagged_entry_footer_button_more:
                // Asks for the next 30 from the current count; with 30 loaded, the request starts
                // at offset 30.
                entries.loadEntriesOf(child, taggedEntries.size(), 30);
                break;
        }
    }

    @Click(R.id.child_tagged_entry_button_help)
    protected void showHelp() {

    }

    public void onEvent(Entry.Event event) {
        // Only failed entry updates are reported, as a toast.
        if (event.getType() == BaseEvent.EventType.UPDATED && !event.isSuccess()) {
            Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEvent(TaggedChildEntries.Event event) {
        if (
                event.getType() == BaseEvent.EventType.LOADED &&
                child != null && child.getId() == event.getChild().getId()) {
            if (event.isSuccess()) {
                List<Entry> entries = event.getEntries();
                // The emptiness check must come before addAll below: the first page replaces the
                // adapter content, and later pages append to it. An empty first page leaves the
                // list empty, so the next result also replaces.
                if (CollectionUtils.isEmpty(taggedEntries)) {
                    adapter.setEntries(entries);
                } else {
                    adapter.addEntries(entries);
                }
                // The total from the event is passed to the adapter along with each page.
                adapter.setTotal(event.getTotal());
                taggedEntries.addAll(entries);
                update();
            } else {
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
