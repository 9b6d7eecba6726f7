package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.ui.fragment.DiaryCalendarFragment;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.collections.CollectionUtils;

/**
 * One day cell of the monthly diary calendar: the day number and the photo of the day's first
 * entry. Tapping the photo opens that entry through the owning fragment.
 */
@EViewGroup(R.layout.diary_list_item_entry_cell)
public class DiaryListItemEntryCell extends RelativeLayout {
  private static final String TAG = DiaryListItemEntryCell.class
      .getCanonicalName();

  public static DiaryListItemEntryCell getInstance(Context context, DiaryCalendarFragment fragment) {
    DiaryListItemEntryCell cell = DiaryListItemEntryCell_.build(context);
    cell.fragment = fragment;
    return cell;
  }

  @ViewById(R.id.diary_list_cell_image_photo)
  protected ImageView imagePhoto;

  @ViewById(R.id.diary_list_cell_text_day)
  protected TextView textDay;

  @App
  protected KiddyApplication application;

  private DiaryCalendarFragment fragment;
  private List<Entry> entries;

  public DiaryListItemEntryCell(Context context) {
    super(context);
  }

  public DiaryListItemEntryCell(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Null or empty entries leave the photo invisible, keeping its space in the grid.
   */
  public void bind(List<Entry> entries, Calendar date) {
    this.entries = entries;
    textDay.setText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
    if (CollectionUtils.isNotEmpty(entries)) {
      entries.get(0).bindSmallImage(imagePhoto);
      imagePhoto.setVisibility(View.VISIBLE);
    } else {
      imagePhoto.setImageDrawable(null);
      imagePhoto.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Highlights the day number of the day that was just posted; it stays visible over the photo.
   */
  public void setNew(boolean isNew) {
    textDay.setBackgroundColor(isNew ? Color.parseColor("#ff9f1c") : Color.TRANSPARENT);
  }

  /**
   * Drops the photo while the page is hidden; the next bind loads it again.
   */
  public void unbind() {
    imagePhoto.setImageDrawable(null);
  }

  @Click(R.id.diary_list_cell_image_photo)
  public void showEntry() {
    if (CollectionUtils.isNotEmpty(entries)) {
      fragment.showEntry(entries.get(0));
    }
  }
}
