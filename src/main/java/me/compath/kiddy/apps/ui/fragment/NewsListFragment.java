/*
 * Shows a list of news items and opens a detail fragment for the tapped one. The list comes from
 * saved instance state or, when that is null or empty, from a load on the shared NewsList whose
 * result arrives later as a NewsList.Event on the EventBus. onEvent stores that list and update()
 * hands it to the adapter. The fragment is registered on the bus from onCreate until onDestroy, so
 * only events posted in that span reach it. A progress dialog created in onCreate covers the load.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.News;
import me.compath.kiddy.apps.model.NewsList;
import me.compath.kiddy.apps.ui.adapter.NewsListAdapter;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.collections.CollectionUtils;

@EFragment(R.layout.fragment_news_list)
public class NewsListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = NewsListFragment.class.getCanonicalName();

    @App
    protected KiddyApplication application;
    @ViewById(R.id.news_list_view)
    protected ListView listView;

    private FragmentActivity activity;
    private NewsListAdapter listAdapter;
    private ArrayList<News> newsList;
    private ProgressDialog progress;

    /**
     * Returns the generated subclass with the trailing underscore, which performs the annotation
     * injection; a plain instance would leave listView and application unset.
     */
    public static NewsListFragment getInstance() {
        return new NewsListFragment_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        listAdapter = new NewsListAdapter(activity);
        // Reads the list under the same "newsList" key that onSaveInstanceState writes.
        newsList = UiUtils.restoreStateParcelableArrayList(savedInstanceState, "newsList", newsList);
        progress = UiUtils.createProgressDialog(activity, R.string.progress_message_load);
        // Registered here, before afterViews starts a load, so the load's result event can reach
        // onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // A load still running no longer reaches onEvent, so its dialog is closed here.
        progress.dismiss();
        super.onDestroy();
    }

    @AfterViews
    public void afterViews() {
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        // Only a null or empty list triggers a load. The dialog stays up until a LOADED event
        // reaches onEvent or the fragment is destroyed.
        if (CollectionUtils.isEmpty(newsList)) {
            progress.show();
            // load
            NewsList.getInstance().load();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.setTitle(R.string.news_list_title);
        // Re-binds the current list on each resume; before any load finishes and with nothing
        // restored, the adapter is given null.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putParcelableArrayList("newsList", newsList);
    }

    @UiThread
    protected void update() {
        listAdapter.setItems(newsList);
    }

    public void onEvent(NewsList.Event event) {
        // Only a finished load matters here; every other NewsList event type is ignored.
        if (event.getType() != BaseEvent.EventType.LOADED) {
            return;
        }

        if (progress != null) {
            progress.dismiss();
        }
        // On failure the previous list stays in the adapter and only the message is shown.
        if (event.isSuccess()) {
            newsList = event.getNewsList();
            update();
        } else {
            Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item at the tapped position becomes the argument of the detail fragment,
        // which is shown in the news container.
        News news = (News)listAdapter.getItem(position);
        NewsFragment newsFragment = NewsFragment.getInstance(news);
        UiUtils.showFragment(activity, R.id.news_container, newsFragment, null, true);
    }

}
