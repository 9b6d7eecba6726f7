/*
 * A list adapter whose rows each show up to three importable file thumbnails, one MypocketFiles
 * group per row, plus an optional header with the shot date and how many imports remain. kiddyCnt
 * maps a shot-date string to the number already imported for that date. Once that number reaches
 * 5, every thumbnail in the row loses its click listener. Clicks go to one listener supplied from
 * outside, which finds the tapped MypocketFile in the view's tag. setKiddyCnt must be called
 * before rows are bound, because getView reads the map directly.
 */
package me.compath.kiddy.apps.ui.adapter;

import android.content.Context;
import android.graphics.Color;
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
import java.util.Map;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.MypocketFile;
import me.compath.kiddy.apps.model.MypocketFiles;

public class MypocketImportFilesAdapter extends BaseAdapter
{
    private LayoutInflater inflater;

    private List<MypocketFiles> filesList;

    /**
     * Shared by every enabled thumbnail; while it is null, enabled thumbnails still get no click
     * handling.
     */
    private View.OnClickListener onClickListener = null;
    /**
     * Keys are looked up with the getShotDate() string of each row, so they must use the same text
     * format.
     */
    private Map<String, Integer> kiddyCnt;

    public MypocketImportFilesAdapter(Context context)
    {
        super();
        inflater = LayoutInflater.from(context);
        filesList = new ArrayList<>();
    }

    /**
     * Read at bind time, so rows already on screen keep the old listener until they are rebound.
     */
    public void setImageViewOnclickListener(View.OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    public void setKiddyCnt(Map<String, Integer> kiddyCnt)
    {
        this.kiddyCnt = kiddyCnt;
    }

    public void setItems(List<MypocketFiles> list)
    {
        filesList.clear();
        if (list != null)
        {
            filesList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addItems(List<MypocketFiles> list)
    {
        if (list != null)
        {
            filesList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return filesList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return filesList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        final MypocketFiles files = (MypocketFiles) getItem(position);

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.mypocket_importfiles_item, parent, false);
            holder = new ViewHolder();
            holder.header = convertView.findViewById(R.id.mypocket_importfiles_header);
            holder.textDate = convertView.findViewById(R.id.mypocket_importfiles_date);
            holder.textDescription = convertView.findViewById(R.id.mypocket_importfiles_description);
            holder.image1 = convertView.findViewById(R.id.mypocket_importfiles_image1);
            holder.image2 = convertView.findViewById(R.id.mypocket_importfiles_image2);
            holder.image3 = convertView.findViewById(R.id.mypocket_importfiles_image3);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        String strDate = files.getShotDate();

        // A date missing from the map counts as zero imports.
        Integer count = kiddyCnt.get(strDate);
        if (count == null)
        {
            count = 0;
        }

        boolean enabled;
        // The limit is 5 per date. A count of 3 keeps the row enabled with 2 remaining; a count of
        // 5 or more disables it.
        if (count < 5)
        {
            enabled = true;
        }
        else
        {
            enabled = false;
        }

        if (!files.isShowTitle())
        {
            holder.header.setVisibility(View.GONE);
        }
        else
        {
            holder.header.setVisibility(View.VISIBLE);

            // The shot date must be "year-month-day" with numeric parts. Calendar months are
            // zero-based, so a month part of "3" becomes MONTH 2. The time fields keep the current
            // time, but only the day and month are formatted.
            String[] dateParts = strDate.split("-");
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
            cal.set(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts[2]));

            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
            sdf.applyPattern("M月d日");
            holder.textDate.setText(sdf.format(cal.getTime()));

            if (!enabled)
            {
                holder.textDescription.setText(convertView.getContext().getString(R.string.mypocket_label_import_cnt_max));
                // Red when the limit is reached, cyan while imports remain.
                holder.textDescription.setTextColor(Color.RED);
            }
            else
            {
                // The remaining count goes into the string; a count of 2 shows 3.
                holder.textDescription.setText(convertView.getContext().getString(R.string.mypocket_label_import_cnt, 5 - count));
                holder.textDescription.setTextColor(Color.CYAN);
            }
        }

        // The enabled state applies to the whole row, even when the header with the limit text is
        // hidden.
        setupImageButton(holder.image1, files, 0, enabled);
        setupImageButton(holder.image2, files, 1, enabled);
        setupImageButton(holder.image3, files, 2, enabled);

        return convertView;
    }

    private static class ViewHolder
    {
        LinearLayout header;
        TextView textDate;
        TextView textDescription;
        ImageView image1;
        ImageView image2;
        ImageView image3;
    }

    /**
     * Each bind first resets the view to disabled, and it is re-enabled only if loadThumbnail
     * returns true. A disabled view does not deliver clicks, so a thumbnail that failed to load
     * cannot be tapped. A null file hides the slot but keeps its space.
     */
    private void setupImageButton(ImageView imageView, MypocketFiles files, int position, boolean enabled)
    {
        MypocketFile file = files.getFile(position);
        if (file == null)
        {
            imageView.setVisibility(View.INVISIBLE);
        }
        else
        {
            imageView.setVisibility(View.VISIBLE);
            imageView.setEnabled(false);
            // The shared listener reads the file back from the clicked view's tag.
            imageView.setTag(file);
            if (enabled)
            {
                imageView.setOnClickListener(onClickListener);
            }
            else
            {
                // Cleared explicitly so a recycled view does not keep the listener from an enabled
                // row.
                imageView.setOnClickListener(null);
            }
            if (file.loadThumbnail(imageView))
            {
                imageView.setEnabled(true);
            }
        }
    }
}
