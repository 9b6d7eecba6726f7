/*
 * Shows one tagged entry as a framed thumbnail. bind stores the Entry, and update draws its small
 * image with the photo and frame visible. For a null entry, update hides both views. Instances
 * come from getInstance, which returns the subclass that inflates the layout and sets the view
 * fields.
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
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.child_tagged_entry_cell)
public class ChildTaggedEntryCell extends RelativeLayout {
  private static final String TAG = ChildTaggedEntryCell.class
      .getCanonicalName();

  public static ChildTaggedEntryCell getInstance(Context context) {
    return ChildTaggedEntryCell_.build(context);
  }

  @ViewById(R.id.child_tagged_entry_cell_image_photo)
  protected ImageView imagePhoto;

  @ViewById(R.id.child_tagged_entry_cell_image_frame)
  protected ImageView imageFrame;

  @App
  protected KiddyApplication application;

  private Entry entry;

  public ChildTaggedEntryCell(Context context) {
    super(context);
  }

  public ChildTaggedEntryCell(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void bind(Entry entry) {
    this.entry = entry;
    update();
  }

  /**
   * A null entry is allowed here. Hiding uses invisible rather than gone, so an empty cell keeps
   * the same size as a filled one.
   */
  public void update() {
    AQuery aq = new AQuery(this);
    if (entry != null) {
      entry.bindSmallImage(imagePhoto);
      aq.id(imagePhoto).visible();
      aq.id(imageFrame).visible();
    } else {
      aq.id(imagePhoto).invisible();
      aq.id(imageFrame).invisible();
    }
  }

  @Click(R.id.diary_list_cell_image_photo)
  public void showEntry() {
  }
}
