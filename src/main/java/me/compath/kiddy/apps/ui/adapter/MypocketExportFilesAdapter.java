/*
 * A list adapter whose rows each show an optional date header and up to three selectable
 * thumbnails, one MypocketEntries group per row. getView reuses inflated rows through a ViewHolder
 * and binds each of the three slots with setupImageButton. A tap flips the MypocketEntry's
 * selected flag and swaps the check icon. Selection lives on the entry objects rather than on the
 * views, so each bind redraws the icon from isSelected() and it survives row recycling.
 */
package me.compath.kiddy.apps.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.MypocketEntries;
import me.compath.kiddy.apps.model.MypocketEntry;

public class MypocketExportFilesAdapter extends BaseAdapter
{
    private LayoutInflater inflater;

    /**
     * Created in the constructor and never replaced, so it is never null; setItems and addItems
     * copy elements into it and do not keep the caller's list.
     */
    private List<MypocketEntries> entriesList;

    public MypocketExportFilesAdapter(Context context)
    {
        super();
        inflater = LayoutInflater.from(context);
        entriesList = new ArrayList<>();
    }

    /**
     * Replaces the whole content; a null list leaves the adapter empty rather than failing.
     */
    public void setItems(List<MypocketEntries> list)
    {
        entriesList.clear();
        if (list != null)
        {
            entriesList.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing rows; a null list changes nothing but still triggers a refresh.
     */
    public void addItems(List<MypocketEntries> list)
    {
        if (list != null)
        {
            entriesList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return entriesList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return entriesList.get(position);
    }

    /**
     * The id is just the position, so ids are not stable once setItems or addItems change the
     * list.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        final MypocketEntries entries = (MypocketEntries) getItem(position);

        // Inflate and look up the child views only for a new row; a recycled row gets its cached
        // holder back from the tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.mypocket_exportfiles_item, parent, false);
            holder = new ViewHolder();
            holder.header = convertView.findViewById(R.id.mypocket_exportfiles_header);
            holder.textDate = convertView.findViewById(R.id.mypocket_exportfiles_date);
            holder.image1 = convertView.findViewById(R.id.mypocket_exportfiles_image1);
            holder.image2 = convertView.findViewById(R.id.mypocket_exportfiles_image2);
            holder.image3 = convertView.findViewById(R.id.mypocket_exportfiles_image3);
            holder.select1 = convertView.findViewById(R.id.mypocket_exportfiles_select1);
            holder.select2 = convertView.findViewById(R.id.mypocket_exportfiles_select2);
            holder.select3 = convertView.findViewById(R.id.mypocket_exportfiles_select3);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // GONE rather than INVISIBLE, so rows without a title take no header space.
        if (!entries.isShowTitle())
        {
            holder.header.setVisibility(View.GONE);
        }
        else
        {
            Calendar cal = entries.getTakenAt();

            holder.header.setVisibility(View.VISIBLE);
            // The locale date instance is cast to SimpleDateFormat so a fixed pattern can be
            // applied; month 3, day 5 formats as "3月5日".
            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
            sdf.applyPattern("M月d日");
            holder.textDate.setText(sdf.format(cal.getTime()));
        }

        // Slots are fixed to entry indices 0, 1 and 2, one per image/check pair.
        setupImageButton(holder.image1, holder.select1, entries, 0);
        setupImageButton(holder.image2, holder.select2, entries, 1);
        setupImageButton(holder.image3, holder.select3, entries, 2);

        return convertView;
    }

    private static class ViewHolder
    {
        LinearLayout header;
        TextView textDate;
        ImageView image1;
        ImageView image2;
        ImageView image3;
        ImageView select1;
        ImageView select2;
        ImageView select3;
    }

    /**
     * A null entry at that index hides both views with INVISIBLE, which keeps the row's
     * three-column spacing. Otherwise a new listener is set on every bind, so a recycled view
     * never toggles the entry of the row it showed before.
     */
    private void setupImageButton(final ImageView imageView, final ImageView select, final MypocketEntries entries, int position)
    {
        final MypocketEntry entry = entries.getEntry(position);
        if (entry == null)
        {
            imageView.setVisibility(View.INVISIBLE);
            select.setVisibility(View.INVISIBLE);
        }
        else
        {
            imageView.setVisibility(View.VISIBLE);
            select.setVisibility(View.VISIBLE);
            imageView.setTag(entry);
            // The toggle writes straight to the model and updates only this check icon, without
            // notifyDataSetChanged.
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (entry.isSelected())
                    {
                        entry.setSelected(false);
                        select.setImageResource(R.drawable.mypocket_export_check_off);
                    }
                    else
                    {
                        entry.setSelected(true);
                        select.setImageResource(R.drawable.mypocket_export_check_on);
                    }
                }
            });

            // The icon must be set on every bind, because a recycled check view may still show the
            // previous row's state.
            if (entry.isSelected())
            {
                select.setImageResource(R.drawable.mypocket_export_check_on);
            }
            else
            {
                select.setImageResource(R.drawable.mypocket_export_check_off);
            }

            // The wrapped entry loads its small image into the view.
            entry.getEntry().bindSmallImage(imageView);
        }
    }
}
