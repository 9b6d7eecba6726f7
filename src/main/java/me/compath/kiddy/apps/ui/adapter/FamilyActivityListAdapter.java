/*
 * Turns family activities into rows for a pinned-section list. Rows come in three kinds (entry
 * posts, likes and family messages), each split into the current user's own and others', with a
 * date header row before each day's group. setFamilyActivities stores the member list and the
 * activities, then buildItems rebuilds the whole row list, reversing the input order and inserting
 * headers, and notifies the list. getView picks a layout and view holder by row type; because
 * getItemViewType returns that type, a recycled view always carries the matching holder. Each row
 * also carries a count of other members who have viewed it, computed once when the row is built.
 */
package me.compath.kiddy.apps.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.FamilyActivity;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.ui.list_view.PinnedSectionListView;
import me.compath.kiddy.apps.ui.widget.FamilyActivityListView;
import me.compath.kiddy.apps.util.PreferenceUtils;

/**
 * Must be attached to a FamilyActivityListView: getView casts its parent to that class and
 * registers it as the click and long-click listener on row bubbles.
 */
public class FamilyActivityListAdapter
    extends BaseAdapter
    implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * Raw activities in the order received; every change rebuilds items from this whole list.
     */
    private List<FamilyActivity> familyActivities;
    /**
     * Family members used to compute each row's viewed count; must be non-null whenever items are
     * built, since each Item iterates it.
     */
    private List<User> members;
    /**
     * Display rows in reverse order of familyActivities, with date headers interleaved; getCount,
     * getItem and getView all read this list.
     */
    private List<Item> items;
    private LayoutInflater inflater;
    private SimpleDateFormat createdAtDateFormat;
    private SimpleDateFormat sectionDateFormat;
    private SimpleDateFormat entryTakenAtDateFormat;
    private Context context;

    public FamilyActivityListAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.familyActivities = new ArrayList<FamilyActivity>();
        this.items = new ArrayList<FamilyActivityListAdapter.Item>();
        // The header date pattern comes from string resources, so it can differ per language.
        this.sectionDateFormat = new SimpleDateFormat(context.getString(R.string.family_activity_section_date_format), Locale.getDefault());
        // Fixed 12-hour clock with an English AM/PM marker regardless of device locale, e.g. 14:05
        // shows as "02:05 PM".
        this.createdAtDateFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        this.entryTakenAtDateFormat = new SimpleDateFormat(context.getString(R.string.family_activity_entry_taken_at_date_format), Locale.getDefault());
    }

    public void setFamilyActivities(List<FamilyActivity> familyActivities, List<User> members) {
        // Members are stored before the rebuild because each new Item reads them to compute its
        // viewed count.
        this.members = members;
        setFamilyActivities(familyActivities); 
    }    
    
    /**
     * Replaces rather than appends; a null list leaves the adapter empty after the rebuild.
     */
    protected void setFamilyActivities(List<FamilyActivity> familyActivities) {
        this.familyActivities.clear();
        addFamilyActivities(familyActivities);
    }

    /**
     * Appends and then rebuilds every row, not only the new ones, so headers and viewed counts
     * stay consistent; a null list just triggers a rebuild.
     */
    protected void addFamilyActivities(List<FamilyActivity> familyActivities) {
        if (familyActivities != null) {
            this.familyActivities.addAll(familyActivities);
        }
        buildItems();
    }

    /**
     * Walks activities in input order and inserts every row at index 0, so the list shows them
     * reversed. When the day changes, a header for the previous activity's day is inserted before
     * the current row, which leaves it above that day's rows. Example: A and B on one day, C on
     * the next: after B the list is [B, A]; C's day differs, so a header is added, then C, giving
     * [C, header, B, A]; the final step puts C's header on top.
     */
    private void buildItems() {
        items.clear();
        FamilyActivity beforeFamilyActivity = null;
        for (FamilyActivity familyActivity : this.familyActivities) {
            if (beforeFamilyActivity != null) {
                if (isDifferentCreatedAt(beforeFamilyActivity, familyActivity)) {
                    // The header is built from the previous activity, so it shows that earlier
                    // day's date.
                    items.add(0, new Item(Item.SECTION, beforeFamilyActivity, members));
                }
            }
            
            // Each branch needs both a matching type string and its payload; an activity with
            // another type or a missing payload adds no row but still becomes
            // beforeFamilyActivity, so it still counts for day changes.
            if (familyActivity.getEntry() != null && "entry".equals(familyActivity.getType())) {
                // Rows by the signed-in user, whose id comes from PreferenceUtils, get the _MINE
                // types, which use the right-side layouts in getView.
                if (familyActivity.getUserId() == PreferenceUtils.getUserId()) {
                    items.add(0, new Item(Item.ENTRY_MINE, familyActivity, members));
                } else {
                    items.add(0, new Item(Item.ENTRY_OTHERS, familyActivity, members));
                }
            }
            if (familyActivity.getEntry() != null && "like".equals(familyActivity.getType())) {
                if (familyActivity.getUserId() == PreferenceUtils.getUserId()) {
                    items.add(0, new Item(Item.LIKE_MINE, familyActivity, members));
                } else {
                    items.add(0, new Item(Item.LIKE_OTHERS, familyActivity, members));
                }
            }
            if (familyActivity.getFamilyMessage() != null && "family_message".equals(familyActivity.getType())) {
                if (familyActivity.getUserId() == PreferenceUtils.getUserId()) {
                    items.add(0, new Item(Item.MESSAGE_MINE, familyActivity, members));
                } else {
                    items.add(0, new Item(Item.MESSAGE_OTHERS, familyActivity, members));
                }
            }
            
            beforeFamilyActivity = familyActivity;
        }
        // The loop adds a header only when a later activity starts a new day, so the newest day,
        // now at the top, still needs one; skipped when no rows were added or the top row is
        // already a header.
        if (beforeFamilyActivity != null) {
            // First Item
            if (0 < items.size()) {
                if (items.get(0).type != Item.SECTION) {
                    items.add(0, new Item(Item.SECTION, beforeFamilyActivity, members));
                }
            }
        }
        this.notifyDataSetChanged();
    } 

    /**
     * Compares calendar days in the device's default time zone, not elapsed time: 23:50 and 00:10
     * the next day are different days though only 20 minutes apart.
     */
    private boolean isSameCreatedAt(FamilyActivity fa1, FamilyActivity fa2) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        return sdf.format(fa1.getCreatedAt().getTime()).equals(sdf.format(fa2.getCreatedAt().getTime()));
    }

    private boolean isDifferentCreatedAt(FamilyActivity fa1, FamilyActivity fa2) {
        return !isSameCreatedAt(fa1, fa2);
    }

    public List<Item> getItems() {
        return this.items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes whenever the list is rebuilt.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps a recycle pool per view type, so every Item type constant must stay below
        // TYPES.
        return Item.TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        return ((Item) getItem(position)).type;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only date headers stick to the top of PinnedSectionListView while scrolling.
        return viewType == Item.SECTION;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable as a list item; taps are handled by listeners set on the bubbles
        // inside entry and message rows.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = (Item) getItem(position);
        // The list view is passed down to become the bubbles' click and long-click listener.
        FamilyActivityListView listView = (FamilyActivityListView) parent;
        
        switch (item.type) {
        case Item.SECTION:
            convertView = sectionHeaderView(convertView, item);
            break;
        case Item.ENTRY_MINE: 
            convertView = entryCellView(convertView, item, position, listView);
            break;
        case Item.ENTRY_OTHERS:
            convertView = entryCellView(convertView, item, position, listView);
            break;
        case Item.LIKE_MINE:
            convertView = entryCellView(convertView, item, position, listView);
            break;
        case Item.LIKE_OTHERS: 
            convertView = entryCellView(convertView, item, position, listView);
            break;
        case Item.MESSAGE_MINE:
            convertView = messageCellView(convertView, item, position, listView);
            break;
        case Item.MESSAGE_OTHERS:
            convertView = messageCellView(convertView, item, position, listView);
            break;
        }
        return convertView;
    }

    /**
     * First use inflates the layout and caches its TextView in the view's tag; recycled header
     * views reuse the cached holder and only get new text.
     */
    private View sectionHeaderView(View convertView, Item item) {
        SectionHeaderViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.family_activity_date_section, null);

            holder = new SectionHeaderViewHolder();
            holder.textSectionTextView = convertView.findViewById(R.id.family_activity_date_section_text_view);
            convertView.setTag(holder);
        } else {
            holder = (SectionHeaderViewHolder) convertView.getTag();
        }

        holder.textSectionTextView.setText(this.sectionDateFormat.format(item.familyActivity.getCreatedAt().getTime()));
        return convertView;
    }

    private static class BaseCellViewHolder {
        ImageView userPhoto;
        TextView userDisplayName;
        TextView createdAt;
        ViewGroup viewedCountView;
        TextView viewedCount;
    }

    /**
     * Looks up the views shared by entry and message layouts, so all four cell layouts must define
     * these ids.
     */
    private void commonHolder(BaseCellViewHolder holder, View convertView) {
        holder.userPhoto = convertView.findViewById(R.id.user_photo);
        holder.userDisplayName = convertView.findViewById(R.id.user_name);
        holder.createdAt = convertView.findViewById(R.id.created_at);
        holder.viewedCountView = convertView.findViewById(R.id.viewedCountView);
        holder.viewedCount = convertView.findViewById(R.id.viewedCount);
    }
    
    /**
     * Fills the author and time fields; when viewedCount is zero the counter is hidden and its
     * text cleared, so a recycled row never shows a previous row's count.
     */
    private void commonActivityInformation(BaseCellViewHolder holder, Item item) {
        item.familyActivity.bindImage(holder.userPhoto);
        holder.userDisplayName.setText(item.familyActivity.getUserDisplayName());
        holder.createdAt.setText(this.createdAtDateFormat.format(item.familyActivity.getCreatedAt().getTime()));
        if (0 < item.viewedCount) {
            holder.viewedCountView.setVisibility(View.VISIBLE);
            holder.viewedCount.setText(String.valueOf(item.viewedCount));
        } else {
            holder.viewedCountView.setVisibility(View.GONE);
            holder.viewedCount.setText(null);
        }
    }
    
    private static class EntryCellViewHolder extends BaseCellViewHolder {
        ViewGroup entryBubble;
        ImageView entryPhoto;
        ImageView entryPhotoDeleted;
        TextView entryTitle;
        ViewGroup entryLinkDescriptionView;
        TextView entryLinkDescription;
    }

    /**
     * Own and others' rows inflate different layouts; since they are different view types, a
     * recycled view already has the right side. Every field is set on each call because the holder
     * may come from another row.
     */
    private View entryCellView(View convertView, Item item, int position, FamilyActivityListView listView) {
        EntryCellViewHolder holder;
        if (convertView == null) {
            if (item.type == Item.ENTRY_MINE || item.type == Item.LIKE_MINE) {
                convertView = inflater.inflate(R.layout.family_activity_entry_right_cell, null);
            } else {
                convertView = inflater.inflate(R.layout.family_activity_entry_left_cell, null);
            }

            holder = new EntryCellViewHolder();
            commonHolder(holder, convertView);
            holder.entryBubble = convertView.findViewById(R.id.entry_bubble);
            holder.entryPhoto = convertView.findViewById(R.id.entry_photo);
            holder.entryPhotoDeleted = convertView.findViewById(R.id.entry_photo_deleted);
            holder.entryTitle = convertView.findViewById(R.id.entry_title);
            holder.entryLinkDescriptionView = convertView.findViewById(R.id.link_description_view);
            holder.entryLinkDescription = convertView.findViewById(R.id.link_description);
            convertView.setTag(holder);
        } else {
            holder = (EntryCellViewHolder) convertView.getTag();
        }

        commonActivityInformation(holder, item);
        // getEntry() is non-null here because buildItems makes entry and like rows only when the
        // entry exists.
        item.familyActivity.getEntry().bindSmallImage(holder.entryPhoto);
        switch (item.type) {
        case Item.ENTRY_MINE:
        case Item.ENTRY_OTHERS:
            holder.entryTitle.setText(getEntryDescriptionString(item.familyActivity));
            break;
        case Item.LIKE_MINE:
        case Item.LIKE_OTHERS:
            holder.entryTitle.setText(getLikeDescriptionString(item.familyActivity));
            break;
        }

        // The position tag lets the list view's click handler find which row was tapped.
        holder.entryBubble.setTag(position);
        // Deleted entries lose their click handler, fade to 70% opacity, show the deleted marker
        // and hide the link description; live entries get all four reset, since the recycled view
        // may have shown a deleted one.
        if (!item.familyActivity.getEntry().isDeleted()) {
            holder.entryBubble.setOnClickListener(listView);
            holder.entryBubble.setAlpha(1.0f);
            holder.entryPhotoDeleted.setVisibility(View.GONE);
            holder.entryLinkDescriptionView.setVisibility(View.VISIBLE);
            holder.entryLinkDescription.setText(getEntryLinkDescriptionString(item.familyActivity));
        } else {
            holder.entryBubble.setOnClickListener(null);
            holder.entryBubble.setAlpha(0.7f);
            holder.entryPhotoDeleted.setVisibility(View.VISIBLE);
            holder.entryLinkDescriptionView.setVisibility(View.GONE);
        }
        // The visibility changes above can change the bubble's size.
        holder.entryBubble.requestLayout();
        return convertView;
    }

    /**
     * "create" on a live entry gives the title with its taken-at date; "create" on a deleted entry
     * gives the already-deleted text; "destroy" gives the deletion text with the date; any other
     * action gives an empty string. A missing taken-at date is formatted as an empty string.
     */
    private String getEntryDescriptionString(FamilyActivity activity) {
        String takenAtString;
        Date takenAt  = activity.getEntry().getTakenAt() != null ? activity.getEntry().getTakenAt().getTime() : null;
        if (takenAt != null) {
            takenAtString = this.entryTakenAtDateFormat.format(takenAt);
        } else {
            takenAtString = "";
        }
        return "create".equals(activity.getAction()) 
                ? (!activity.getEntry().isDeleted() 
                        ? context.getString(R.string.family_activity_entry_create_description_format, takenAtString, activity.getEntry().getTitle())
                        : context.getString(R.string.family_activity_entry_already_deleted_description))
                : ("destroy".equals(activity.getAction()) 
                        ? context.getString(R.string.family_activity_entry_delete_description, takenAtString)
                        : "");
    }

    /**
     * Same rules as getEntryDescriptionString, but only "create" produces text; every other
     * action, including "destroy", yields an empty string.
     */
    private String getLikeDescriptionString(FamilyActivity activity) {
        String takenAtString;
        Date takenAt  = activity.getEntry().getTakenAt() != null ? activity.getEntry().getTakenAt().getTime() : null;
        if (takenAt != null) {
            takenAtString = this.entryTakenAtDateFormat.format(takenAt);
        } else {
            takenAtString = "";
        }
        return "create".equals(activity.getAction()) 
                ? (!activity.getEntry().isDeleted() 
                        ? context.getString(R.string.family_activity_like_create_description_format, takenAtString)
                        : context.getString(R.string.family_activity_entry_already_deleted_description))
                : "";
    }

    /**
     * Called only for entries that are not deleted; builds the link line from the taken-at date,
     * left empty when there is none.
     */
    private String getEntryLinkDescriptionString(FamilyActivity activity) {
        String takenAtString;
        Date takenAt  = activity.getEntry().getTakenAt() != null ? activity.getEntry().getTakenAt().getTime() : null;
        if (takenAt != null) {
            takenAtString = this.entryTakenAtDateFormat.format(takenAt);
        } else {
            takenAtString = "";
        }

        return context.getString(R.string.family_activity_entry_link_description_format, takenAtString);
    }

    private static class FamilyMessageCellViewHolder extends BaseCellViewHolder {
        ViewGroup messageBubble;
        TextView messageContent;
    }

    /**
     * Message rows follow the entry rows' holder pattern but register the list view as a
     * long-click listener, with the position tag identifying the row; opacity is always reset to
     * full.
     */
    private View messageCellView(View convertView, Item item, int position, FamilyActivityListView listView) {
        FamilyMessageCellViewHolder holder;
        if (convertView == null) {
            if (item.type == Item.MESSAGE_MINE) {
                convertView = inflater.inflate(R.layout.family_activity_message_right_cell, null);
            } else {
                convertView = inflater.inflate(R.layout.family_activity_message_left_cell, null);
            }

            holder = new FamilyMessageCellViewHolder();
            this.commonHolder(holder, convertView);
            holder.messageBubble = convertView.findViewById(R.id.message_bubble);
            holder.messageContent = convertView.findViewById(R.id.message_content);
            convertView.setTag(holder);
        } else {
            holder = (FamilyMessageCellViewHolder) convertView.getTag();
        }

        commonActivityInformation(holder, item);
        holder.messageContent.setText(item.familyActivity.getFamilyMessage().getContent());

        holder.messageBubble.setTag(position);
        holder.messageBubble.setOnLongClickListener(listView);
        holder.messageBubble.setAlpha(1.0f);
        holder.messageBubble.requestLayout();
        return convertView;
    }
    
    
    private static class SectionHeaderViewHolder {
        TextView textSectionTextView;
    }

    /**
     * One display row: a type constant, the activity it shows (for a header, an activity from that
     * day, used only for its date), and a viewed count fixed at construction.
     */
    public static class Item {
        public static final int SECTION = 0;
        public static final int ENTRY_MINE = 1;
        public static final int ENTRY_OTHERS = 2;
        public static final int LIKE_MINE = 3;
        public static final int LIKE_OTHERS = 4;
        public static final int MESSAGE_MINE = 5;
        public static final int MESSAGE_OTHERS = 6;
        /**
         * Number of type constants above; getViewTypeCount returns it.
         */
        public static final int TYPES = 7;

        public final int type;
        public final FamilyActivity familyActivity;
        public final long viewedCount;

        public Item(int type, FamilyActivity familyActivity, List<User> members) {
            this.type = type;
            this.familyActivity = familyActivity;
            this.viewedCount = calculateViewedCount(familyActivity, members);
        }
        
        /**
         * Excludes the activity's author, so nobody counts as a viewer of their own activity.
         */
        private List<User> viewedCountMember(FamilyActivity familyActivity, List<User> members) {
            List<User> viewedCountMember = new ArrayList<User>();
            for(User member : members) {
                if (familyActivity.getUserId() != member.getId()) {
                    viewedCountMember.add(member);
                }
            }
            return viewedCountMember;
        }
        
        /**
         * Counts other members whose last view time is at or after createdAt; members with no view
         * time are skipped. Example: activity at 9:30, one member last viewed at 10:00, another at
         * 9:00: the count is 1. Equal times count as viewed.
         */
        private long calculateViewedCount(FamilyActivity familyActivity, List<User> members) {
            long viewedCount = 0;	
            for(User member : viewedCountMember(familyActivity, members)) {
                if (member.getActivityLastViewedAt() != null && familyActivity.getCreatedAt().compareTo(member.getActivityLastViewedAt()) <= 0) {
                    viewedCount++;
                }
            }
            return viewedCount;
        }
    }
}
