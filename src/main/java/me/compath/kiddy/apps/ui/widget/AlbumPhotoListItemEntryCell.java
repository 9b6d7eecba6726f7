/*
 * Shows one photo in an album picker grid. bind stores an Entry and draws its small image, and a
 * badge image shows a marked or unmarked state kept in the selected flag. Taps and long presses on
 * the photo go to a single OnTouchListener along with the cell itself, so the owner can read
 * getEntry and flip setSelected. Instances come from getInstance, which returns the subclass that
 * inflates the layout and fills the view fields.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.Entry;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.album_photo_list_item_entry_cell)
public class AlbumPhotoListItemEntryCell extends RelativeLayout {
  private static final String TAG = AlbumPhotoListItemEntryCell.class
      .getCanonicalName();

  /**
   * Use this rather than the constructors. A plain constructor of this class inflates nothing, so
   * imagePhoto and imgBadge stay null.
   */
  public static AlbumPhotoListItemEntryCell getInstance(Context context) {
    return AlbumPhotoListItemEntryCell_.build(context);
  }

  @ViewById(R.id.album_photo_list_cell_image_photo)
  protected ImageView imagePhoto;

  @ViewById(R.id.album_photo_list_cell_badge_back)
  protected ImageView imgBadge;

  @App
  protected KiddyApplication application;

  private Entry entry;
  private boolean selected;
  private OnTouchListener listener;

  public AlbumPhotoListItemEntryCell(Context context) {
    super(context);
  }

  public AlbumPhotoListItemEntryCell(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void bind(Entry entry) {
    this.entry = entry;
    update();
  }

  /**
   * Redraws from the current fields and runs on both bind and setSelected. It reads entry with no
   * null check, so bind must come before any setSelected call.
   */
  public void update() {
    AQuery aq = new AQuery(this);

    entry.bindSmallImage(imagePhoto);

    if (selected) {
      aq.id(imgBadge).image(R.drawable.pick_photo_mark_on);
    } else {
      aq.id(imgBadge).image(R.drawable.pick_photo_mark_off);
    }
  }

  @Click(R.id.album_photo_list_cell_image_photo)
  public void onClick() {
    if (listener != null) {
      listener.onTouch(this);
    }
  }

  @LongClick(R.id.album_photo_list_cell_image_photo)
  public void onLongClick() {
    if (listener != null) {
      listener.onLongPress(this);
    }
  }

  @Override
  public boolean isSelected() {
    return selected;
  }

  /**
   * Keeps the selection in a field here instead of calling the View superclass, so the badge shows
   * the selection and the view's own selected state stays unchanged. Each call also redraws the
   * photo.
   */
  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
    update();
  }

  public Entry getEntry() {
    return entry;
  }

  /**
   * Handlers receive the cell, not the Entry, so they can both read getEntry and change the badge
   * through setSelected.
   */
  public interface OnTouchListener {
    void onTouch(AlbumPhotoListItemEntryCell entry);

    void onLongPress(AlbumPhotoListItemEntryCell entry);
  }

  public void setOnTouchListener(OnTouchListener listener) {
    this.listener = listener;
  }
}
