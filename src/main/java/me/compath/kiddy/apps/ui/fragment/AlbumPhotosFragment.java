/*
 * Runs the album photo step: the user browses month by month and toggles entries until exactly
 * album.getPages() are chosen, and then Next opens AlbumCoverFragment with the same album. A count
 * label shows how many entries are chosen against the total. onResume or a CurrentFamilyEvent
 * LOADED calls reload(), results come back through onEvent(MonthlyEntries.Event), and update()
 * rebuilds the grid only when layouted is false. The month handler ignores events while the
 * fragment has no view.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.Album;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.MonthlyEntries;
import me.compath.kiddy.apps.ui.widget.AlbumPhotoListItemEntryCell;
import me.compath.kiddy.apps.util.EnvironmentUtils;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.collections.CollectionUtils;

@EFragment(R.layout.fragment_album_photos)
public class AlbumPhotosFragment extends BaseFragment {

    private static final String TAG = AlbumPhotosFragment.class.getCanonicalName();

    /**
     * Cells per grid row; indexes that are multiples of this start a new row.
     */
    private static final int ENTRY_CELL_MAX = 4;

    /**
     * Cell size in dp, used as both the horizontal and the vertical step between cells.
     */
    private static final int ENTRY_CELL_HEIGHT = 80;

    @FragmentArg("album")
    protected Album album;

    @ViewById(R.id.album_photos_label_year)
    TextView labelYear;

    @ViewById(R.id.album_photos_label_month)
    TextView labelMonth;

    @ViewById(R.id.album_photos_label_count)
    TextView labelCount;

    @ViewById(R.id.album_photos_label_total)
    TextView labelTotal;

    @ViewById(R.id.album_photos_label_message)
    TextView labelMessage;

    @ViewById(R.id.album_photos_cell_container)
    RelativeLayout cellContainer;

    @ViewById(R.id.album_photos_btn_next)
    Button buttonNext;

    /**
     * True once the grid matches entries. Selection toggles leave it true, so they refresh only
     * the labels and the button.
     */
    private boolean layouted;

    /**
     * Entries of the month on screen: null before the first load, and an empty list while a month
     * change loads.
     */
    private List<Entry> entries;

    /**
     * Month being browsed; it is set to now on a fresh start, otherwise restored from the saved
     * state.
     */
    private Calendar date;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public static AlbumPhotosFragment getInstance(Album album) {
        AlbumPhotosFragment fragment = new AlbumPhotosFragment_();
        Bundle args = new Bundle();
        args.putParcelable("album", album);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved album replaces the argument album, so entries chosen before recreation are kept.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("album")) {
                album = savedInstanceState.getParcelable("album");
            }

            if (savedInstanceState.containsKey("date")) {
                date = (Calendar) savedInstanceState.getSerializable("date");
            }
        } else {
            date = Calendar.getInstance();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When FamilyContext.refresh() returns true, loading starts here; otherwise it waits for
        // the CurrentFamilyEvent LOADED handler.
        if (FamilyContext.refresh()) {
            afterCurrentFamilyObjectLoaded();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("album", album);
        outState.putSerializable("date", date);
    }

    private void reload() {
        // The 0-based Calendar month is sent as 1-based, so March (2) is requested as 3; the
        // result returns through onEvent.
        FamilyContext.getInstance().getCurrentFamilyObject()
                .getMonthlyEntries()
                .loadEntriesOf(
                        date.get(Calendar.YEAR),
                        date.get(Calendar.MONTH) + 1);
    }

    @UiThread
    protected void update() {

        // With entries null no cells are drawn, but the count labels and Next below are still
        // refreshed.
        if (!layouted && entries != null) {

            // Clearing first keeps a rebuild from stacking a second grid on the old one.
            cellContainer.removeAllViews();

            int x = 0;
            int y = 0;

            float scale = activity.getResources().getDisplayMetrics().density;

            int cellHeightInPixels = (int) (ENTRY_CELL_HEIGHT * scale + 0.5f);

            List<Entry> albumEntries = album.getPageEntries();

            if (CollectionUtils.isEmpty(entries)) {
                View view = LayoutInflater.from(activity).inflate(R.layout.album_photo_list_item_entry_cell_empty, null);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                cellContainer.addView(view, param);
            } else {
                // Pad
                View entryZoomView = LayoutInflater.from(activity).inflate(R.layout.album_photo_list_item_entry_cell_zoom, null);
                RelativeLayout.LayoutParams parentParam = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                cellContainer.addView(entryZoomView, parentParam);

                // The zoom header takes the top of the container, and each cell row is pushed down
                // by 30 dp. At density 2.0 that is (int) 60.5 = 60 px, so row 0 starts at y 60.
                int cellZoomHeightInPixels = (int) (30 * scale + 0.5f);

                y += cellZoomHeightInPixels;

                for (int i = 0; i < entries.size(); i++) {

                    Entry entry = entries.get(i);

                    AlbumPhotoListItemEntryCell cell = AlbumPhotoListItemEntryCell.getInstance(activity);
                    cell.bind(entry);
                    cell.setOnTouchListener(new AlbumPhotoListItemEntryCell.OnTouchListener() {
                        @Override
                        public void onTouch(AlbumPhotoListItemEntryCell cell) {
                            Entry entry = cell.getEntry();
                            List<Entry> albumEntries = album.getPageEntries();
                            // Tapping a chosen entry unselects it. A new entry is added only while
                            // fewer than getPages() are chosen, so once that count is reached a
                            // tap on an unchosen cell does nothing.
                            if (album.getPageEntries().contains(entry)) {
                                cell.setSelected(false);
                                albumEntries.remove(entry);
                                // layouted stays true here, so update() skips the rebuild and
                                // refreshes only the count labels and Next; the cell's own
                                // highlight was already set directly.
                                update();
                            } else if (albumEntries.size() < album.getPages()) {
                                cell.setSelected(true);
                                albumEntries.add(entry);
                                update();
                            }
                        }

                        @Override
                        public void onLongPress(AlbumPhotoListItemEntryCell cell) {
                            Entry entry = cell.getEntry();
                            UiUtils.createImageDialog(activity, entry.getImageUrl(), null).show();
                        }
                    });

                    // Only the chosen case is set here; other cells keep the default state of a
                    // cell.
                    if (albumEntries.contains(entry)) {
                        cell.setSelected(true);
                    }

                    // With 160 px cells and the 60 px header offset, index 0 sits at (0,60), index
                    // 3 at (480,60) and index 4 wraps to (0,220).
                    if (i > 0) {
                        if (i % ENTRY_CELL_MAX == 0) {
                            x = 0;
                            y += cellHeightInPixels;
                        } else {
                            x += cellHeightInPixels;
                        }
                    }

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    layoutParams.leftMargin = x;
                    layoutParams.topMargin = y;

                    cellContainer.addView(cell, layoutParams);
                }
            }

            // "M月" gives the month number with the Japanese month suffix; the other branch gives
            // the full month name in the default locale.
            if (EnvironmentUtils.isJapanese()) {
                labelMonth.setText(new SimpleDateFormat("M月").format(date.getTime()));
            } else {
                labelMonth.setText(new SimpleDateFormat("MMMM").format(date.getTime()));
            }

            labelYear.setText(new SimpleDateFormat("yyyy").format(date.getTime()));

            layouted = true;
        }

        // These lines run on every update(), whether or not the grid was rebuilt. With getPages()
        // 20 and 3 chosen the labels read 3 and 20, and Next stays disabled until 20 are chosen.
        labelCount.setText(album.getPageEntries().size() + "");
        labelTotal.setText(album.getPages() + "");

        if (album.getPages() == album.getPageEntries().size()) {
            buttonNext.setEnabled(true);
            buttonNext.setAlpha(1.0f);
        } else {
            buttonNext.setEnabled(false);
            buttonNext.setAlpha(0.5f);
        }
    }

    @Click(R.id.album_photos_btn_next)
    protected void clickNext() {
        // The condition is checked again here, so the cover step opens only when the count of
        // chosen entries equals getPages().
        if (album.getPages() == album.getPageEntries().size()) {
            MixpanelUtils.track("KiDDY Album - Compose Cover");
            UiUtils.showFragment(getActivity(), R.id.album_fragment_container,
                    AlbumCoverFragment.getInstance(album), null, true);
        }
    }

    @Click(R.id.album_photos_btn_next_month)
    protected void clickNextMonth() {
        date.add(Calendar.MONTH, 1);
        // An empty list shows the placeholder while the new month loads, and December rolls over
        // to January of the next year.
        entries = new ArrayList<>();
        layouted = false;  // Force updating views
        update();
        reload();
    }

    @Click(R.id.album_photos_btn_prev_month)
    protected void clickPrevMonth() {
        // January minus one month becomes December of the previous year.
        date.add(Calendar.MONTH, -1);
        entries = new ArrayList<>();
        layouted = false;  // Force updating views
        update();
        reload();
    }

    private void afterCurrentFamilyObjectLoaded() {
        // The message is formatted with the page count each time the family loads, before the
        // month's entries are requested.
        labelMessage.setText(getString(R.string.album_photos_text01, album.getPages()));
        reload();
        update();
    }

    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        // Only LOADED starts a load; other event types are ignored.
        switch (event.getType()) {
            case LOADED:
                afterCurrentFamilyObjectLoaded();
                break;
            default:
                break;
        }
    }

    public void onEvent(MonthlyEntries.Event event) {
        // On the back stack behind the cover step the views are gone (AA clears them), while the
        // cover step loads the same month; onResume loads it again when this step comes back.
        if (getView() == null) {
            return;
        }
        if (event.getType() == BaseEvent.EventType.LOADED && event.getKind() == MonthlyEntries.Kind.ALL) {
            int year = event.getYear();
            int month = event.getMonth();

            // The event month is 1-based: an event for 2015 and month 3 matches a date in 2015
            // whose Calendar.MONTH is 2. Responses for any other month are dropped.
            if (year == date.get(Calendar.YEAR) &&
                    month - 1 == date.get(Calendar.MONTH)) {
                if (event.isSuccess()) {
                    entries = event.getEntries();
                    layouted = false;  // Force updating views
                    update();
                } else {
                    // On failure only a toast appears, and entries and the grid stay as they were.
                    Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
