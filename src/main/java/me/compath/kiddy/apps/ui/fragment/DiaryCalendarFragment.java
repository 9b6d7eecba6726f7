/*
 * Shows one month of diary entries as a grid of day cells, three per row, inside a scroll view
 * whose scrolling drives the pager header. reload asks the current family's monthly entries for
 * this page's year and month. The matching LOADED event fills entries and the per-day map, and
 * createCells binds each day's cell, which updateTable places in the layout once. When the page is
 * shown, a day holding more than five entries opens LimitOverDialogFragment, where the user keeps
 * five of six photos and deletes the other. The deletion's event closes this page's progress
 * dialog and reloads. Events come through the default EventBus to every registered page, so each
 * handler acts only on its own month.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.MonthlyEntries;
import me.compath.kiddy.apps.ui.activity.EntryActivity;
import me.compath.kiddy.apps.ui.widget.DiaryListItemEntryCell;
import me.compath.kiddy.apps.ui.widget.ObservableScrollView;
import me.compath.kiddy.apps.ui.widget.PagerHeader;
import me.compath.kiddy.apps.ui.widget.PagerHeaderScrollManager;
import me.compath.kiddy.apps.util.FileUtils;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.FragmentByTag;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * ダイアリーの月間カレンダー表示。
 */
@EFragment(R.layout.fragment_diary_calendar)
public class DiaryCalendarFragment extends BaseFragment {

    /* ============================================================ *
     * Constant
     * ============================================================ */

    private static final String TAG = DiaryCalendarFragment.class.getCanonicalName();
    /**
     * When true, onHidden unbinds every created cell when the page is hidden; the cells keep their
     * layout positions and are bound again by createCells.
     */
    private static final boolean ECO = true;

    /* ============================================================ *
     * Fields
     * ============================================================ */

    private static final int ENTRY_CELL_MAX = 3;
    /**
     * Cell edge in dp; updateTable converts it to pixels and uses it both as the row height and as
     * the column step, so cells sit on a square grid.
     */
    private static final int ENTRY_CELL_HEIGHT = 106;

    /**
     * Any day within the month this page shows; only its year, month and month length are read.
     * getInstance stores it under the same "date" key.
     */
    @FragmentArg("date")
    protected Calendar date;

    /**
     * The enclosing diary fragment, whose isShown(date) tells whether this page is the one
     * currently visible.
     */
    @FragmentByTag("diary")
    protected DiaryFragment parentFragment;

    @ViewById(R.id.diary_container)
    protected ObservableScrollView diaryContainer;

    @ViewById(R.id.diary_cell_container)
    protected RelativeLayout cellContainer;

    @ViewById(R.id.diary_calendar_progress)
    protected ProgressBar progressBar;

    /**
     * エントリーセルの配列。
     * インデックスは日付-1。
     */
    private DiaryListItemEntryCell[] cells =
            new DiaryListItemEntryCell[31];

    /**
     * Looked up in the activity's view tree in onAttach, before afterViews hands it to the scroll
     * manager.
     */
    private PagerHeader pagerHeader;
    /**
     * Day waiting to be scrolled to because its cell did not exist yet when scrollTo ran; update
     * retries it, and scrollTo clears it once the cell exists.
     */
    private Calendar postedDate;
    /**
     * Set by the first updateTable call that finds the container, so cells are added to the layout
     * only once per fragment instance; later data reaches the screen only through createCells
     * rebinding the same cells.
     */
    private boolean layouted;
    /**
     * Day of month to that day's entries, as produced by MonthlyEntries.arrange; null until the
     * first successful load, which lets onShow skip the limit check.
     */
    private Map<Integer, List<Entry>> entryMap;
    /**
     * The whole month's entry list; showEntry passes the position of an entry in this list.
     */
    private List<Entry> entries;
    /**
     * Shown from the limit-over dialog before a deletion and dismissed when a DELETED entry event
     * arrives.
     */
    private ProgressDialog progress;

    /* ============================================================ *
     * Instance
     * ============================================================ */

    /**
     * カレンダーを指定して、新しい DiaryCalendarFragment を生成します。
     *
     * @param date カレンダー
     * @return DiaryCalendarFragment
     */
    public static DiaryCalendarFragment getInstance(Calendar date) {
        // The generated subclass is created so that the annotation-driven injection of views, the
        // argument and the tagged parent fragment takes place.
        DiaryCalendarFragment fr = new DiaryCalendarFragment_();
        Bundle bundle = new Bundle();
        bundle.putSerializable("date", date);
        fr.setArguments(bundle);
        return fr;
    }

    /* ============================================================ *
     * Fragment Lifecycle
     * ============================================================ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progress = UiUtils.createProgressDialog(activity, R.string.progress_message_delete);
        // Registration lasts until onDestroy, so events keep arriving while the page is off
        // screen; the handlers filter by month.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        pagerHeader = activity.findViewById(R.id.diary_header);
    }

    /**
     * レイアウトファイルの読み込みが完了すると[AA]に呼び出される
     */
    @AfterViews
    protected void afterViews() {
        diaryContainer.setOnScrollViewListener(new PagerHeaderScrollManager(pagerHeader));
    }

    @Override
    public void onResume() {
        super.onResume();
        // cells[0] is filled by the first createCells, so cells are built only on the first
        // resume; afterwards they are just rebound when data loads.
        if (cells[0] == null) { createCells(); }
        // Only the visible page requests data on resume; other pages load when onShow is called
        // for them.
        if (parentFragment.isShown(date)) { reload(); }
        update();
    }

    @UiThread
    protected void update() {
        // updateTable returns early once the single layout pass is done, so calling it on every
        // update only matters the first time.
        if (cells[0] != null) { updateTable(); }
        if (parentFragment.isShown(date)) { onShow(); }
        // A scroll target stored while the cells did not exist yet is applied now.
        if (postedDate != null) { scrollTo(postedDate); }
    }

    /* ============================================================ *
     * Event Listener
     * ============================================================ */

    /**
     * このページが表示された際に呼び出されます。
     */
    public void onShow() {
        // Before the first load there is nothing to check against the limit, so the page only lays
        // out its cells and requests data.
        if (entryMap == null) {
            updateTable();
            reload();
            return;
        }
        for (Map.Entry<Integer,List<Entry>> e : entryMap.entrySet()) {
            List<Entry> list = e.getValue();
            // More than five entries on one day opens the dialog; only the first such day in the
            // map's iteration order is handled per call, and the dialog reads six entries from
            // that list.
            if (CollectionUtils.isNotEmpty(list) && list.size() > 5) {
                showLimitOver(list);
                break;
            }
        }
        // Data is requested again even when a map exists, so the cells are rebound from a fresh
        // load each time the page is shown; the limit check above uses the previous load.
        updateTable();
        reload();
    }

    /**
     * このページが非表示になった際に呼び出されます。
     */
    public void onHidden() {
        if (ECO) {
            if (cells == null) { return; }
            for (DiaryListItemEntryCell c : cells) {
                if (c != null) { c.unbind(); }
            }
        }
    }

    /**
     * エントリを表示します。
     * @param entry エントリ
     */
    public void showEntry(Entry entry) {
        // The whole month list is written to a file and the activity only receives an index into
        // it; if the write fails, nothing is opened.
        if (FileUtils.putEntriesFile(activity, entries, "entries.dat")) {
            EntryActivity.start(activity, entries.indexOf(entry));
        }
    }

    /* ============================================================ *
     * Public Method
     * ============================================================ */

    /**
     * エントリセルの生成と配置を行います。
     */
    public void createCells() {
        // For example, February in a non-leap year gives 28, so cells 28 to 30 stay null and are
        // never laid out.
        int maxDate = date.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Cached date of a post; this local variable shadows the postedDate field, which holds a
        // pending scroll target instead.
        Calendar postedDate = (Calendar) application.getCache("postedDate");

        for (int i = 0; i < maxDate; i++) {

            // Cells are created once and reused; later calls, such as the one after each load,
            // only rebind them.
            if (cells[i] == null) {
                cells[i] = DiaryListItemEntryCell.getInstance(activity, this);
            }

            // Copy of the page date with its day replaced: a page date on the 15th and i = 2 gives
            // the 3rd of the same month.
            Calendar cellDate = Calendar.getInstance();
            cellDate.setTime(date.getTime());
            cellDate.set(Calendar.DAY_OF_MONTH, i+1);

            List<Entry> entryList = null;
            // Before the first load, or when the map is empty, each cell is bound with null as an
            // empty day.
            if (MapUtils.isNotEmpty(entryMap)) {
                entryList = entryMap.get(i+1);
            }
            cells[i].bind(entryList, cellDate);

            if (postedDate != null) {
                cells[i].setNew(DateUtils.isSameDay(postedDate, cellDate));
            } else {
                cells[i].setNew(false);
            }
        }
        updateTable();
    }

    /**
     * エントリセルをレイアウトに追加します。
     */
    @UiThread
    public void updateTable() {

        // The container is checked before layouted is set, so a call made before the views are
        // injected does not use up the single layout pass.
        if (cellContainer == null) {
            return;
        }

        if (layouted) {
            return;
        } else {
            layouted = true;
        }

        cellContainer.removeAllViews();

        int top = 0;
        int left = 0;
        float density = activity.getResources().getDisplayMetrics().density;
        // dp to pixels rounded to nearest: at density 2.0, 106 * 2.0 + 0.5 = 212.5, truncated to
        // 212 px.
        int cellHeight = (int)(ENTRY_CELL_HEIGHT * density + 0.5f);
        int maxDate = date.getActualMaximum(Calendar.DAY_OF_MONTH);

        View child;
        for (int i = 0; i < maxDate; i++) {
            child = cells[i];
            if (child != null) {
                if (i > 0) {
                    // Three cells per row. With 212 px cells, day 1 sits at (0, 0) and day 3 at
                    // left 424. Day 4 (i = 3) starts a new row at top 212, left 0.
                    if (i % ENTRY_CELL_MAX == 0) {
                        top += cellHeight;
                        left = 0;
                    } else {
                        left += cellHeight;
                    }
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins position each cell, and scrollTo later reads topMargin back as the
                // scroll offset of the cell's row.
                params.leftMargin = left;
                params.topMargin = top;
                cellContainer.addView(child, params);
            }
        }

    }

    /**
     * スクロールを上部に戻します。
     */
    public void reset() {
        if (diaryContainer != null) {
            diaryContainer.scrollTo(0, 0);
        }
    }

    /**
     * 指定した日付のセルが表示される位置にスクロールします。
     * @param date 日付
     */
    public void scrollTo(Calendar date) {
        if (date != null) {
            int d = date.get(Calendar.DAY_OF_MONTH);
            // Any day up to 31 passes; a day without a cell in this month is stored as pending,
            // like a cell not yet created.
            if (d <= cells.length) {
                DiaryListItemEntryCell cell = cells[d-1];
                // Storing the date lets update scroll there once the cells are built.
                if (cell == null) {
                    this.postedDate = date;
                } else {
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) cell.getLayoutParams();
                    // Layout params exist only after updateTable has added the cell to the
                    // container.
                    if (params != null) {
                        diaryContainer.scrollTo(0, params.topMargin);
                        application.putCache("diaryScrolled", true);
                    }
                    this.postedDate = null;
                }
            }
        }
    }

    /* ============================================================ *
     * Loading
     * ============================================================ */

    /**
     * エントリの一覧を取得します。
     */
    public void reload() {
        FamilyContext.FamilyObject familyObject = FamilyContext.getInstance().getCurrentFamilyObject();
        if (date != null && familyObject != null) {
            familyObject
                    .getMonthlyEntries()
                    .loadEntriesOf(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1);
            // Shown only when a request was made; onEvent(MonthlyEntries.Event) hides it when the
            // matching load finishes, successfully or not.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /* ============================================================ *
     * Local Method
     * ============================================================ */

    private void showLimitOver(List<Entry> entries) {
        final FragmentManager fm = getFragmentManager();
        // The tag check keeps a second dialog from stacking when onShow runs again while one is
        // open.
        if (fm.findFragmentByTag("limitOver") == null) {
            LimitOverDialogFragment fragment = new LimitOverDialogFragment();
            Bundle args = new Bundle();
            // Copied into an ArrayList so the list can be stored as a Serializable argument.
            args.putSerializable("entries", new ArrayList<Entry>(entries));
            fragment.setArguments(args);
            // The target fragment gives the dialog access to this page's progress dialog.
            fragment.setTargetFragment(this, 0);
            fragment.show(fm, "limitOver");
        }
    }

    /* ============================================================ *
     * Callback Method
     * ============================================================ */

    @SuppressWarnings("unused")
    public void onEvent(Entry.Event event) {
        if (event.getType() == BaseEvent.EventType.DELETED) {
            // The progress dialog is dismissed for any deletion event, even one from another
            // month's page.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            int entryYear = event.getEntry().getYear();
            int entryMonth = event.getEntry().getMonth();
            // Entry months are 1-based, matching the +1 applied to Calendar.MONTH.
            if (entryYear == date.get(Calendar.YEAR) &&
                    entryMonth == date.get(Calendar.MONTH) + 1) {
                if (event.isSuccess()) {
                    // A successful deletion reloads the month, and the LOADED handler then
                    // rebuilds the map and rebinds the cells.
                    reload();
                } else {
                    Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(MonthlyEntries.Event event) {
        // The event passes only if it is LOADED and its kind is ALL.
        if (event.getType() == BaseEvent.EventType.LOADED && event.getKind() == MonthlyEntries.Kind.ALL) {
            int year = event.getYear();
            int month = event.getMonth();
            if (year == date.get(Calendar.YEAR) &&
                    month == date.get(Calendar.MONTH) + 1) {
                progressBar.setVisibility(View.GONE);
                if (event.isSuccess()) {
                    entries = event.getEntries();
                    // The map feeds createCells and the limit check in onShow.
                    entryMap = MonthlyEntries.arrange(entries);
                    createCells();
                } else {
                    Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 1日のエントリ数が上限を超えた時に表示させるダイアログ。
     */
    @SuppressLint("ValidFragment")
    public static class LimitOverDialogFragment extends DialogFragment {

        /**
         * Entries of the over-limit day; the first six are shown and can be chosen.
         */
        private List<Entry> entries;
        private View[] cells;
        /**
         * Entries the user keeps. It starts as the first five, so the sixth is preselected for
         * deletion.
         */
        private Set<Entry> toBeKeeped;
        private ImageButton button;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            entries = (List<Entry>) getArguments().getSerializable("entries");
            toBeKeeped = new HashSet<Entry>(entries.subList(0, 5));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.popup_limit_over_title);
            builder.setView(createView());
            // With cancelling disabled, the dialog stays open until a deletion is confirmed.
            setCancelable(false);
            return builder.create();
        }

        private View createView() {
            View root = LayoutInflater
                    .from(getActivity())
                    .inflate(R.layout.fragment_limit_over, null, false);

            button = root.findViewById(R.id.popup_limit_over_button_ok);
            button.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("InlinedApi")
                @Override
                public void onClick(View view) {

                    // 削除するエントリを決定
                    Entry entry = null;
                    // The first entry in list order that is not kept is deleted. With entries A to
                    // F and the default selection, F goes; after tapping C off and F on, C goes.
                    for (Entry e : entries) {
                        if (!toBeKeeped.contains(e)) { entry = e; break; }
                    }
                    final Entry entryForDelete = entry;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // アイコンを設定
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // On API 11 and later the themed alert icon attribute is applied through
                        // setIconAttribute, called by reflection; a failure is only logged and the
                        // dialog shows without an icon.
                        try {
                            Object[] param = {android.R.attr.alertDialogIcon};
                            @SuppressWarnings("JavaReflectionMemberAccess")
                            Method m = builder.getClass().getMethod("setIconAttribute", int.class);
                            m.invoke(builder, param);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    } else {
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                    }

                    builder.setTitle(R.string.dialog_entry_delete_title);
                    builder.setMessage(R.string.popup_limit_over_dialog_title);

                    // 確定時にエントリを削除
                    builder.setPositiveButton(R.string.label_ok,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This is the page fragment's progress dialog. It is dismissed in
                            // onEvent(Entry.Event) when the DELETED event arrives.
                            ((DiaryCalendarFragment) getTargetFragment()).progress.show();
                            entryForDelete.delete();
                            // Closes the limit dialog; the confirmation dialog closes itself
                            // through its button.
                            LimitOverDialogFragment.this.dismiss();
                        }
                    });
                    // Cancelling leaves the limit dialog open so another photo can be chosen.
                    builder.setNegativeButton(R.string.label_cancel, null);
                    builder.show();
                }
            });

            cells = new View[6];
            // The layout views tagged "1" to "6" each hold a "photo" button and a "back" view;
            // entry i is shown in the view tagged i + 1.
            for (int i = 0; i < 6; i++) {
                cells[i] =
                        root.findViewWithTag(String.valueOf(i + 1));
                ImageButton photo =
                        cells[i].findViewWithTag("photo");
                final Entry entry = entries.get(i);
                entry.bindSmallImage(photo);
                // The entry is stored as the tag so the click listener reads it back from the
                // clicked view.
                photo.setTag(entry);
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Entry entry = (Entry) view.getTag();
                        // Each tap toggles whether the entry is kept, then update redraws the
                        // marks and the button state.
                        if (toBeKeeped.contains(entry)) {
                            toBeKeeped.remove(entry);
                        } else {
                            toBeKeeped.add(entry);
                        }
                        update();
                    }
                });
            }
            update();
            return root;
        }

        private void update() {
            // 残す画像は背景を表示し、それ以外は隠す
            for (int i = 0; i < 6; i++) {
                View back =
                        cells[i].findViewWithTag("back");
                if (toBeKeeped.contains(entries.get(i))) {
                    back.setVisibility(View.VISIBLE);
                } else {
                    back.setVisibility(View.INVISIBLE);
                }
            }
            // OK is enabled only with exactly five kept. Since only the six shown entries can be
            // toggled, this leaves exactly one shown entry to delete; tapping one off leaves four
            // and disables the button.
            button.setEnabled(toBeKeeped.size() == 5);
        }
    }

}
