/*
 * Feeds a ListView from its own list, which setItems refills from the caller's list. Each row is
 * the platform two-line layout, with the title in text1 and the posted date in text2. Item ids are
 * plain positions, so they change whenever the list is replaced.
 */
package me.compath.kiddy.apps.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.compath.kiddy.apps.model.News;
import me.compath.kiddy.apps.util.DateUtils;

/**
 * Rows of the news list: title and posted date.
 */
public class NewsListAdapter extends BaseAdapter {

    private static final String TAG = NewsListAdapter.class.getCanonicalName();

    private final LayoutInflater inflater;
    private final List<News> items = new ArrayList<>();

    public NewsListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Null empties the list.
     */
    public void setItems(List<News> list) {
        // The adapter keeps its own list, so later changes to the caller's list do not show until
        // setItems is called again.
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row arrives as convertView and only a missing one is inflated; both texts are
        // overwritten afterwards, so no stale content remains.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        News news = items.get(position);
        TextView title = convertView.findViewById(android.R.id.text1);
        TextView date = convertView.findViewById(android.R.id.text2);
        title.setText(news.getTitle());
        // The pattern gives a four-digit year followed by a two-digit month and day.
        date.setText(DateUtils.format("yyyy/MM/dd", news.getPostedAt().getTime()));
        return convertView;
    }
}
