/*
 * Lists a child's tagged photo entries as two fixed header items, then rows of up to three
 * entries, then one closing item. Position 0 is a spacer sized to the pager header, position 1
 * shows the child's name and photo count, and positions from 2 hold rows built by organizeRows.
 * The last position is the empty-message footer when no rows exist, a see-more view while fewer
 * entries are loaded than total, and otherwise the final row drawn in the shared bottom view. The
 * constructor sets its single listener on the profile, help and more buttons, and getView sets it
 * on every cell frame.
 */
package me.compath.kiddy.apps.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.ui.widget.ChildPagerHeader;
import me.compath.kiddy.apps.ui.widget.ChildTaggedEntryCell;

public class ChildTaggedEntryAdapter extends BaseAdapter {

    private static final String TAG = ChildTaggedEntryAdapter.class.getCanonicalName();
    private static int WC = LinearLayout.LayoutParams.WRAP_CONTENT;

    private static final int ITEM_VIEW_TYPE_HEADER_1 = 0;
    private static final int ITEM_VIEW_TYPE_HEADER_2 = 1;
    private static final int ITEM_VIEW_TYPE_DATA = 2;
    private static final int ITEM_VIEW_TYPE_DATA_BOTTOM = 3;
    private static final int ITEM_VIEW_TYPE_EMPTY_BOTTOM = 4;
    private static final int ITEM_VIEW_TYPE_LOAD_MORE = 5;
    private static final int VIEW_TYPE_COUNT = 6;
    /**
     * Cells per row; organizeRows and the ViewHolder arrays are both sized by it.
     */
    private static final int ENTRY_CELL_MAX = 3;
    private final Context context;
    private final View dummyHeader;
    private final View dummyContent;
    private final View header;
    private final View footer;
    private final View bottom;
    private final View seemore;
    private final ChildPagerHeader pagerHeader;
    private final Child child;
    private final View.OnClickListener listener;
    private List<Entry> entries = new ArrayList<>();

    private int total;
    /**
     * Entries chunked into rows of ENTRY_CELL_MAX, rebuilt from entries on every change.
     */
    private List<List<Entry>> entryRows = new ArrayList<>();

    public ChildTaggedEntryAdapter(Context context, ChildPagerHeader pagerHeader, Child child,
            View.OnClickListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        this.child = child;
        this.pagerHeader = pagerHeader;

        dummyHeader =
                LayoutInflater.from(context).inflate(R.layout.fragment_child_dummy_header, null);
        dummyContent = dummyHeader.findViewById(R.id.child_dummy_header_content);
        header =
                LayoutInflater.from(context).inflate(R.layout.child_tagged_entry_header, null);

        TextView name = header.findViewById(R.id.child_tagged_text_name);
        name.setText(child.getDisplayName());

        ImageButton buttonToProfile = header.findViewById(R.id.child_button_to_profile);
        buttonToProfile.setOnClickListener(listener);

        footer = LayoutInflater.from(context).inflate(R.layout.child_tagged_entry_footer, null);
        ImageButton buttonHelp = footer.findViewById(R.id.child_tagged_entry_button_help);
        buttonHelp.setOnClickListener(listener);

        bottom = LayoutInflater.from(context).inflate(R.layout.child_tagged_entry_bottom, null);
        seemore = LayoutInflater.from(context).inflate(R.layout.child_tagged_entry_more, null);
        ImageButton buttonMore = seemore.findViewById(R.id.child_tagged_entry_footer_button_more);
        buttonMore.setOnClickListener(listener);

        // The constructor has no total parameter, so this passes the field's default of zero,
        // filling the count label before any data arrives.
        setTotal(total);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Object getItem(int position) {
        // Header positions and the empty footer have no row; elsewhere position 2 maps to row 0.
        // The see-more position would index past the last row, but getView returns before calling
        // this for it.
        return (position == 0 || position == 1) || (entryRows.isEmpty() && position == 2) ? null : entryRows.get(position - 2);
    }

    @Override
    public int getCount() {
        // With no rows the list is header, header, empty footer. Example: 7 entries of total 10
        // give rows of 3, 3 and 1, so 3 + 2 + 1 = 6 items, the sixth being see-more; with total 7
        // the count is 5 and the last row is the bottom.
        int count = 3;
        if (!isDataEmpty()) {
            count = entryRows.size() + 2;
            if (hasMore()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row indexes, with -1 for the two headers and the empty footer.
        return (position == 0 || position == 1) || (isDataEmpty() && isBottom(position)) ? -1 : position - 2;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        int type = ITEM_VIEW_TYPE_HEADER_2;
        if (position == 0) {
            type = ITEM_VIEW_TYPE_HEADER_1;
        } else if (position != 1) {
            type = ITEM_VIEW_TYPE_DATA;
            if (isBottom(position)) {
                // Only the last position varies its type, matching the three bottom cases getView
                // draws.
                type = isDataEmpty() ? ITEM_VIEW_TYPE_EMPTY_BOTTOM : hasMore() ? ITEM_VIEW_TYPE_LOAD_MORE : ITEM_VIEW_TYPE_DATA_BOTTOM;
            }
        }
        return type;
    }

    @Override
    public boolean isEnabled(int position) {
        // No item acts as a list selection; only the inner buttons and frames take clicks.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (position == 0) {
            ViewGroup.LayoutParams layoutParams = dummyContent.getLayoutParams();
            // Converts 7dp to pixels rounded to nearest: at density 2.0, 7 * 2 + 0.5 = 14.5
            // becomes 14, so the spacer is 14px shorter than the pager header.
            float scale = context.getResources().getDisplayMetrics().density;
            int padding = (int) (7.0f * scale + 0.5f);
            layoutParams.height = pagerHeader.getHeight() - padding;
            dummyContent.setLayoutParams(layoutParams);
            view = dummyHeader;
        } else if (position == 1) {
            view = header;
        } else {
            if (isBottom(position)) {
                if (isDataEmpty()) {
                    // Passed with the display name as the second argument of the empty-message
                    // string.
                    String suffix = "ちゃん";
                    TextView text = footer.findViewById(R.id.child_tagged_entry_text_empty);
                    text.setText(context.getString(R.string.child_tagged_entry_empty, child.getDisplayName(), suffix));
                    return footer;
                } else if (hasMore()) {
                    return seemore;
                }
            }

            // The last data row always reuses the one bottom view, ignoring convertView; other
            // rows inflate a row layout only when none is recycled.
            if (isBottom(position)) {
                convertView = bottom;
            } else if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.child_tagged_entry_row, parent, false);
            }

            // The holder is built once per view and cached in its tag, adding ENTRY_CELL_MAX cells
            // with the shared listener on each frame.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder((ViewGroup) convertView);
                for (int i = 0; i < ENTRY_CELL_MAX; ++i) {
                    holder.cells[i] = ChildTaggedEntryCell.getInstance(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WC, WC);
                    holder.container.addView(holder.cells[i], params);
                    holder.frames[i] = holder.cells[i].findViewById(R.id.child_tagged_entry_cell_image_frame);
                    holder.frames[i].setClickable(true);
                    holder.frames[i].setOnClickListener(listener);
                }
                convertView.setTag(holder);
            }

            @SuppressWarnings("unchecked")
            final List<Entry> rowEntries = (List<Entry>) getItem(position);
            // Cells past the row's size are bound to null and their frame tags cleared, so a
            // recycled view keeps no entry from its previous row.
            for (int i = 0; i < ENTRY_CELL_MAX; ++i) {
                if (i < rowEntries.size()) {
                    final Entry e = rowEntries.get(i);
                    holder.cells[i].bind(e);
                    holder.frames[i].setTag(e);
                } else {
                    holder.cells[i].bind(null);
                    holder.frames[i].setTag(null);
                }
            }
            view = convertView;
        }
        return view;
    }

    public void setTotal(int total) {
        this.total = total;
        TextView count = header.findViewById(R.id.child_tagged_text_count);
        count.setText(context.getResources().getQuantityString(R.plurals.photo_count, total, total));
        notifyDataSetChanged();
    }

    public void setEntries(List<Entry> entries) {
        // Replacing clears the list first; addEntries then rebuilds every row from the full list.
        this.entries.clear();
        addEntries(entries);
    }

    public void addEntries(List<Entry> entries) {
        this.entries.addAll(entries);
        organizeRows();
    }

    private void organizeRows() {
        entryRows.clear();

        List<Entry> rowEntries = null;
        for (Entry e : entries) {
            // A new row starts at the first entry and whenever the current one holds three; 7
            // entries give rows of 3, 3 and 1.
            if (rowEntries == null || rowEntries.size() == ENTRY_CELL_MAX) {
                rowEntries = new ArrayList<>();
                entryRows.add(rowEntries);
            }

            rowEntries.add(e);
        }

        notifyDataSetChanged();
    }

    private boolean isDataEmpty() {
        return entryRows.isEmpty();
    }

    private boolean hasMore() {
        // total comes from setTotal, so see-more shows until that many entries are loaded.
        return entries.size() < total;
    }

    private boolean isBottom(int position) {
        return position == getCount() - 1;
    }

    private static final class ViewHolder {
        ViewGroup container;
        ChildTaggedEntryCell[] cells;
        ImageView[] frames;

        public ViewHolder(ViewGroup view) {
            container = view.findViewById(R.id.child_tagged_cell_container);
            cells = new ChildTaggedEntryCell[ENTRY_CELL_MAX];
            frames = new ImageView[ENTRY_CELL_MAX];
        }
    }

}
