/*
 * Runs the album cover step: it shows one month's entries as a grid of cells, and tapping a cell
 * makes that entry the album's only cover entry. Next becomes enabled when the number of cover
 * entries equals album.getCovers() and the title is not empty. It then writes the title into the
 * album and shows AlbumPreviewPagerFragment. Data moves in a loop. onResume or a
 * CurrentFamilyEvent LOADED calls reload(), the result returns through
 * onEvent(MonthlyEntries.Event), and update() then redraws. The shared fields entries, date and
 * layouted decide what update() draws.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.collections.CollectionUtils;

@EFragment(R.layout.fragment_album_cover)
public class AlbumCoverFragment extends BaseFragment {

    /**
     * Cells per grid row; when a cell's index is a multiple of this, the layout wraps to a new
     * row.
     */
    private static final int ENTRY_CELL_MAX = 4;

    /**
     * Cell size in dp, used as both the horizontal and the vertical step between cells; update()
     * converts it to pixels.
     */
    private static final int ENTRY_CELL_HEIGHT = 80;

    private static final String TAG = AlbumCoverFragment.class.getCanonicalName();

    @FragmentArg("album")
    protected Album album;

    @ViewById(R.id.album_cover_label_month)
    TextView labelMonth;

    @ViewById(R.id.album_cover_label_year)
    TextView labelYear;

    @ViewById(R.id.album_cover_cell_container)
    RelativeLayout cellContainer;

    @ViewById(R.id.album_cover_edit_title)
    EditText editTitle;

    @ViewById(R.id.album_cover_btn_next)
    Button buttonNext;

    /**
     * Entries of the month on screen. It is null until the first load arrives, and update() draws
     * no cells then. While a month change loads it is an empty list, and the placeholder shows.
     */
    private List<Entry> entries;

    /**
     * Month being browsed; it is set to now on a fresh start, otherwise restored from the saved
     * state.
     */
    private Calendar date;

    /**
     * True once the cell grid matches entries. update() rebuilds the grid only while this is
     * false, so each change to entries or to the selection resets it first.
     */
    private boolean layouted;

    public static AlbumCoverFragment getInstance(Album album) {
        AlbumCoverFragment fragment = new AlbumCoverFragment_();
        Bundle args = new Bundle();
        args.putParcelable("album", album);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, not just while the view exists, so load
        // events still reach onEvent between those calls.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved album replaces the one from the arguments, so cover choices made before
        // recreation are kept.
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
        // The result arrives through onEvent(MonthlyEntries.Event), not as a return value.
        // Calendar months are 0-based, so March (2) is requested as 3.
        FamilyContext.getInstance().getCurrentFamilyObject()
                .getMonthlyEntries()
                .loadEntriesOf(
                        date.get(Calendar.YEAR),
                        date.get(Calendar.MONTH) + 1);
    }

    @UiThread
    protected void update() {

        // With entries null no cells are drawn, and only the button state is refreshed.
        if (!layouted && entries != null) {

            // Clearing first keeps a rebuild from stacking a second grid on top of the old one.
            cellContainer.removeAllViews();

            int x = 0;
            int y = 0;

            float scale = activity.getResources().getDisplayMetrics().density;

            // Rounded to the nearest pixel: at density 2.0, 80 * 2 + 0.5 = 160.5, which truncates
            // to 160.
            int cellHeightInPixels = (int) (ENTRY_CELL_HEIGHT * scale + 0.5f);

            List<Entry> albumEntries = album.getCoverEntries();

            if (CollectionUtils.isEmpty(entries)) {
                View view = LayoutInflater.from(activity).inflate(R.layout.album_photo_list_item_entry_cell_empty, null);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                cellContainer.addView(view, param);
            } else {
                // Cells are placed by margins: with 160 px cells, index 0 sits at (0,0), indexes 1
                // to 3 at x 160, 320 and 480, and index 4 wraps to (0,160).
                for (int i = 0; i < entries.size(); i++) {

                    Entry entry = entries.get(i);

                    AlbumPhotoListItemEntryCell cell = AlbumPhotoListItemEntryCell.getInstance(activity);
                    cell.bind(entry);
                    cell.setOnTouchListener(new AlbumPhotoListItemEntryCell.OnTouchListener() {
                        @Override
                        public void onTouch(AlbumPhotoListItemEntryCell cell) {
                            Entry entry = cell.getEntry();
                            List<Entry> albumEntries = album.getCoverEntries();
                            // Clearing before adding leaves exactly one cover entry, the one last
                            // tapped, and resetting layouted makes update() rebuild every cell's
                            // highlight against it.
                            albumEntries.clear();
                            albumEntries.add(entry);
                            layouted = false;  // Force updating views
                            update();
                        }

                        @Override
                        public void onLongPress(AlbumPhotoListItemEntryCell cell) {
                            Entry entry = cell.getEntry();
                            // A long press only previews the photo and leaves the selection
                            // unchanged.
                            UiUtils.createImageDialog(activity, entry.getImageUrl(), null).show();
                        }
                    });

                    // Selection is decided by contains(), so it depends on how Entry defines
                    // equals.
                    cell.setSelected(albumEntries.contains(entry));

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

            if (EnvironmentUtils.isJapanese()) {
                // "M月" gives the month number with the Japanese month suffix, for example 3月 for
                // March; the other branch gives the full month name in the default locale.
                labelMonth.setText(new SimpleDateFormat("M月").format(date.getTime()));
            } else {
                labelMonth.setText(new SimpleDateFormat("MMMM").format(date.getTime()));
            }

            labelYear.setText(new SimpleDateFormat("yyyy ").format(date.getTime()));

            layouted = true;
        }

        updateButton();
    }

    protected void updateButton() {
        // Next is enabled only when the count of chosen cover entries equals album.getCovers() and
        // the title has at least one character; half alpha marks it as disabled.
        if (album.getCovers() == album.getCoverEntries().size() && editTitle.length() > 0) {
            buttonNext.setEnabled(true);
            buttonNext.setAlpha(1.0f);
        } else {
            buttonNext.setEnabled(false);
            buttonNext.setAlpha(0.5f);
        }
    }

    @Click(R.id.album_cover_btn_next)
    protected void clickNext() {
        MixpanelUtils.track("KiDDY Album - Compose Preview");
        // Set Title
        album.setTitle(editTitle.getText().toString());

        // The title is copied into the album only here, not on each keystroke. The album is then
        // handed to the preview pager in the album fragment container.
        UiUtils.showFragment(getActivity(), R.id.album_fragment_container,
                AlbumPreviewPagerFragment.getInstance(album), null, true);
    }

    @Click(R.id.album_cover_btn_next_month)
    protected void clickNextMonth() {
        // Calendar.add rolls the year, so December plus one becomes January of the next year.
        // Emptying first and calling update() shows the empty placeholder while the new month
        // loads.
        date.add(Calendar.MONTH, 1);
        entries = new ArrayList<>();
        layouted = false;  // Force updating views
        update();
        reload();
    }

    @Click(R.id.album_cover_btn_prev_month)
    protected void clickPrevMonth() {
        // Going back from January rolls to December of the previous year; otherwise this works
        // like clickNextMonth.
        date.add(Calendar.MONTH, -1);
        entries = new ArrayList<>();
        layouted = false;  // Force updating views
        update();
        reload();
    }

    @TextChange(R.id.album_cover_edit_title)
    protected void titleChange() {
        // Runs on every title edit, so Next tracks whether the title is empty.
        updateButton();
    }

    private void afterCurrentFamilyObjectLoaded() {
        // reload() requests the month in date, and update() then draws whatever entries already
        // holds, which on the first pass is nothing.
        reload();
        update();
    }

    /**
     * Only LOADED starts a load; other event types are ignored.
     */
    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        switch (event.getType()) {
            case LOADED:
                afterCurrentFamilyObjectLoaded();
                break;
            default:
                break;
        }
    }

    public void onEvent(MonthlyEntries.Event event) {
        // Only loads of all entries for the month currently shown are accepted, so a late response
        // for a month the user already left is dropped. The event month is 1-based, so it is
        // compared after subtracting 1.
        if (event.getType() == BaseEvent.EventType.LOADED && event.getKind() == MonthlyEntries.Kind.ALL) {
            int year = event.getYear();
            int month = event.getMonth();

            if (year == date.get(Calendar.YEAR) &&
                    month - 1 == date.get(Calendar.MONTH)) {
                // Example: a date in March 2015 has Calendar.MONTH 2, so an event for 2015 and
                // month 3 matches. On failure only a toast appears, and entries keeps its previous
                // value.
                if (event.isSuccess()) {
                    entries = event.getEntries();
                    layouted = false;  // Force updating views
                    update();
                } else {
                    Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
