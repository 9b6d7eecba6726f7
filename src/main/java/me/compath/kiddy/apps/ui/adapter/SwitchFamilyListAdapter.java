/*
 * Supplies the rows of the family-switch dialog from Element values that setItems copies into its
 * own list. getView reuses a recycled row only when it is a DialogSwitchFamilyItemLayout and
 * otherwise builds a new one, then sets the row's name and badge. The chosen row is not stored
 * here. Ids are positions, so they change when the list is replaced.
 */
package me.compath.kiddy.apps.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import me.compath.kiddy.apps.ui.widget.DialogSwitchFamilyItemLayout;

/**
 * Rows of the "switch family" dialog, one DialogSwitchFamilyItemLayout each. The rows are
 * Checkable, so the list's single choice shows in their radio buttons.
 */
public class SwitchFamilyListAdapter extends BaseAdapter {

    private static final String TAG = SwitchFamilyListAdapter.class.getCanonicalName();

    /**
     * One row: the name shown and the unread count on the badge (0 hides it).
     */
    public static class Element {
        /**
         * getView reads these private fields directly, which Java allows from the enclosing class.
         */
        private final String name;
        private final long unreadCount;

        public Element(String name, long unreadCount) {
            this.name = name;
            this.unreadCount = unreadCount;
        }
    }

    private final Context context;
    private final List<Element> items = new ArrayList<>();

    public SwitchFamilyListAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list empties the rows; either way the list view is told to redraw.
     */
    public void setItems(List<Element> list) {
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
        DialogSwitchFamilyItemLayout row;
        // instanceof is also false for a null convertView, so the first request for a row always
        // builds a new layout.
        if (convertView instanceof DialogSwitchFamilyItemLayout) {
            row = (DialogSwitchFamilyItemLayout) convertView;
        } else {
            // The row is built with the adapter's context, not the parent's.
            row = DialogSwitchFamilyItemLayout.getInstance(context);
        }
        Element element = items.get(position);
        row.setFamilyName(element.name);
        // The count is passed through unchanged; the row layout decides how it is shown.
        row.setBadgeNumber(element.unreadCount);
        return row;
    }
}
