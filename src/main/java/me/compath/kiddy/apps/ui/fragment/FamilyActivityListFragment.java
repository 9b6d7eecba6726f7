/*
 * Shows one family's activity feed as a scrolling list, pages activities in through event-bus
 * events, and lets the user send messages and act on rows. Loading starts once in
 * beginLoadingFamilyActivity; older pages are requested when the list reaches its top, and newer
 * ones on resume, on a push for this family and after a message is sent. Every page arrives as a
 * FamilyActivities.Event, is merged into familyActivities (newest first, by id) and shown through
 * update(), which keeps the scroll position. Tapping an entry row loads that entry's month and
 * opens EntryActivity when the MonthlyEntries.Event arrives. Tapping a message row opens the
 * nested menu dialog, which can copy the message or delete it optimistically.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.Command;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.FamilyMessagesCommand;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.model.FamilyActivities;
import me.compath.kiddy.apps.model.FamilyActivity;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.FamilyMessage;
import me.compath.kiddy.apps.model.MonthlyEntries;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.model.Users;
import me.compath.kiddy.apps.ui.activity.EntryActivity;
import me.compath.kiddy.apps.ui.adapter.FamilyActivityListAdapter;
import me.compath.kiddy.apps.ui.widget.FamilyActivityListView;
import me.compath.kiddy.apps.util.FileUtils;
import me.compath.kiddy.apps.util.ImageUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.PushNotificationUtils;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_family_activity_list)
public class FamilyActivityListFragment extends BaseFragment
    implements AdapterView.OnItemClickListener, FamilyActivityListView.OnListIsAtTopListener {

    private static final String TAG = FamilyActivityListFragment.class.getCanonicalName();

    /**
     * Page size for every activity request; an OLDEST page shorter than this marks the end of the
     * history.
     */
    private static final int LIMIT_FAMILY_ACTIVITY_NUM = 20;

    @ViewById(R.id.family_activity_list_view)
    protected FamilyActivityListView listView;

    @ViewById(R.id.family_activity_background_image_view)
    protected ImageView backgroundImageView;

    @ViewById(R.id.family_activity_load_progress)
    protected ProgressBar familyActivityLoadProgress;

    @ViewById(R.id.entry_load_progress)
    protected ViewGroup entryLoadProgress;

    @ViewById(R.id.family_activity_send_family_message_text)
    protected EditText send_family_message_text;

    @ViewById(R.id.family_activity_send_family_message_button)
    protected Button send_family_message_button;

    @ViewById(R.id.family_activity_main_content)
    protected ViewGroup mainContentView;

    /**
     * Set only by getInstance and not written to the saved state, so a fragment rebuilt by the
     * system has it null, and the loaders, title and click handling then do nothing.
     */
    private FamilyContext.FamilyObject familyObject;

    private FamilyActivityListAdapter listAdapter;

    /**
     * Ordered newest first by id: index 0 is the newest activity and the last index the oldest. It
     * is saved and restored through the instance state.
     */
    private ArrayList<FamilyActivity> familyActivities;

    /**
     * True once an OLDEST page comes back shorter than LIMIT_FAMILY_ACTIVITY_NUM, which stops
     * onTop from asking for more.
     */
    private boolean familyActivityReachEnd;

    /**
     * loadOldFamilyActivities and loadNewFamilyActivities do nothing until
     * beginLoadingFamilyActivity sets this, and that method sets it only once.
     */
    private boolean familyActivityLoadingStarted;

    /**
     * Month whose entries were last written to the entries file and opened; a later tap on an
     * entry of the same month reuses it without reloading. A like event in that month clears it.
     */
    private MonthlyEntries.Event lastShowedEntriesEvent;
    /**
     * Entry waiting for its month to load; it is non-null while the entry progress overlay is
     * shown and is cleared when the matching month event arrives.
     */
    private Entry loadingEntry;

    /**
     * Messages created but not yet answered by a CREATED FamilyMessage.Event; while it is above
     * zero the input shows the sending hint.
     */
    private int sendingCount = 0;

    /**
     * The family is assigned straight to the field rather than through fragment arguments, which
     * is why it does not survive recreation.
     */
    public static FamilyActivityListFragment getInstance(FamilyContext.FamilyObject familyObject) {
        FamilyActivityListFragment fragment = new FamilyActivityListFragment_();
        fragment.familyObject = familyObject;
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listAdapter = new FamilyActivityListAdapter(activity);

        // A saved list comes back after recreation; otherwise the fallback below starts an empty
        // list.
        familyActivities = UiUtils.restoreStateParcelableArrayList(savedInstanceState, "familyActivities", familyActivities);
        if (familyActivities == null) {
            familyActivities = new ArrayList<FamilyActivity>();
        }

        // Registration lasts until onDestroy, so the onEvent handlers keep running while the
        // fragment is paused or its views are gone.
        EventBus.getDefault().register(this);

        // Double-brace initialisation creates an anonymous HashMap subclass holding the family id
        // as a string for the tracked start event.
        Map<String, Object> params = new HashMap<String, Object>() {{
            put("family_id", String.valueOf(PreferenceUtils.getFamilyId()));
        }};
        showTitle();
        // Keeps the soft keyboard closed when the screen opens, even though the message field is
        // on screen.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        MixpanelUtils.track("Family Activity - Start", params);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 通知の受信＆動的モデルのロード
        loadNewFamilyActivities();

        // -- 通知されたら、このFragmentが生きているかどうかに関係なく、見えているかどうかだけを判定して、中身をロードするか通知を出すかを判定
        PushNotificationUtils.getControlFamilyActivity().setTrap(
            new PushNotificationUtils.ControlFamilyActivity.Trap() {
                @Override
                public boolean isShowNotification(long familyId) {
                    // Returns true (show a notification) when the push is for another family, no
                    // family is set, or this list is not scrolled to its last row; false only when
                    // this family's list already shows its bottom.
                    boolean show = false;
                    if (familyObject == null || familyObject.getFamily().getId() != familyId) {
                        show = true;
                    } else if (!listView.isLastItemViewed()) {
                        show = true;
                    }
                    return show;
                }
                @Override
                public boolean isTransition(long familyId) {
                    boolean transit = true;
                    // For this family it scrolls to the last row and returns false, so the screen
                    // stays in place; for any other family it returns true.
                    if (familyObject != null && familyObject.getFamily().getId() == familyId) {
                        transit = false;
                        listView.setSelection(listView.getCount() - 1);
                    }
                    return transit;
                }
            }
        );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the trap means the checks above, which read this fragment's list view, run only
        // while it is resumed.
        PushNotificationUtils.getControlFamilyActivity().setTrap(null);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @AfterViews
    public void afterViews() {
        View margin_footer = activity.getLayoutInflater().inflate(R.layout.family_activity_listview_margin_footer, null);
        // The footer is added before setAdapter, as older ListView versions require. It is not
        // selectable, so a tap on it reaches no row.
        listView.addFooterView(margin_footer, null, false);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnListIsAtTopListener(this);

        // Only a fresh start with no restored list shows the progress bar and requests the first
        // page; a restored list is shown as it is.
        if (CollectionUtils.isEmpty(familyActivities)) {
            familyActivityReachEnd = false;
            familyActivityLoadProgress.setVisibility(View.VISIBLE);
            beginLoadingFamilyActivity();
        }

        drawBackground();

        // When the list gets shorter, for example as the keyboard opens (bottom 1200 falls to
        // 800), a list that showed its last row before the change scrolls back to it. All-zero
        // bounds mean the view has no layout, so they are skipped to keep the remembered state.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private boolean isLastItemViewedAtLastTime;

            @Override
            public void onLayoutChange(
                View view, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                    return;
                }
                if (bottom < oldBottom) {
                    if (isLastItemViewedAtLastTime) {
                        listView.smoothScrollToPosition(listView.getCount() - 1);
                    }
                }
                // Recorded after every real layout, so the next shrink compares against the state
                // before that shrink.
                isLastItemViewedAtLastTime = listView.isLastItemViewed();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("familyActivities", familyActivities);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The margin footer is not selectable, so the position always maps to an adapter item.
        FamilyActivityListAdapter.Item item = (FamilyActivityListAdapter.Item)listAdapter.getItem(position);

        switch (item.type) {

            // Entry and like rows carry an entry and open it; message rows open the message menu.
            // Other types do nothing, and a null entry, an entry without a taken-at date (it has no
            // month) or a missing family is ignored.
            case FamilyActivityListAdapter.Item.ENTRY_MINE:
            case FamilyActivityListAdapter.Item.ENTRY_OTHERS:
            case FamilyActivityListAdapter.Item.LIKE_MINE:
            case FamilyActivityListAdapter.Item.LIKE_OTHERS: {
                Entry clickedEntry = item.familyActivity.getEntry();
                // A fragment rebuilt by the system has no family to load the month from.
                if (clickedEntry != null && clickedEntry.getTakenAt() != null && familyObject != null) {
                    // If the last month opened is the entry's month, its entries file is already
                    // written, so the entry opens at once by its index in that month.
                    if (isSameYearMonth(lastShowedEntriesEvent, clickedEntry)) {
                        EntryActivity.start(activity, lastShowedEntriesEvent.getEntries().indexOf(clickedEntry));
                    } else {
                        entryLoadProgress.setVisibility(View.VISIBLE);
                        loadingEntry = clickedEntry;
                        // Calendar.MONTH is zero-based, so an entry taken in March has MONTH 2 and
                        // requests month 3; the result comes back through
                        // onEvent(MonthlyEntries.Event).
                        familyObject.getMonthlyEntries().loadEntriesOf(
                            loadingEntry.getTakenAt().get(Calendar.YEAR),
                            loadingEntry.getTakenAt().get(Calendar.MONTH) + 1);
                    }
                }
                break;
            }
            case FamilyActivityListAdapter.Item.MESSAGE_MINE:
            case FamilyActivityListAdapter.Item.MESSAGE_OTHERS: {
                // The dialog keeps this fragment so that it can call removeActivity,
                // insertActivity and update on it.
                FamilyMessageMenuDialog dialogFragment = FamilyMessageMenuDialog.newInstance(
                    FamilyActivityListFragment.this, item.familyActivity);
                dialogFragment.show(activity.getFragmentManager(), null);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onTop() {
        // The progress bar's visibility doubles as the in-flight flag: while it is visible,
        // reaching the top again sends no second request, and the FamilyActivities LOADED handler
        // hides it.
        if (!familyActivityReachEnd
            && familyActivityLoadProgress.getVisibility() != View.VISIBLE) {
            familyActivityLoadProgress.setVisibility(View.VISIBLE);
            loadOldFamilyActivities();
        }
    }

    /**
     * Null event, entry or taken-at date gives false; the month is compared one-based.
     */
    private boolean isSameYearMonth(MonthlyEntries.Event event, Entry entry) {
        // A month-12 event matches an entry whose Calendar.MONTH is 11 when the years agree.
        return (event != null && entry != null && entry.getTakenAt() != null
            && event.getYear() == entry.getTakenAt().get(Calendar.YEAR)
            && event.getMonth() == entry.getTakenAt().get(Calendar.MONTH) + 1);
    }
    /**
     * EntryActivity is started, and the month remembered, only when writing the month's entries to
     * "entries.dat" succeeds; a failed write leaves the screen unchanged.
     */
    private void showEntry(MonthlyEntries.Event event, Entry entry) {
        if (FileUtils.putEntriesFile(activity, event.getEntries(), "entries.dat")) {
            lastShowedEntriesEvent = event;
            EntryActivity.start(activity, event.getEntries().indexOf(entry));
        }
    }

    /**
     * The blur is computed only once: later calls read the JPEG cached by
     * saveDefaultBackgroundImage, and a failed save just means the next call blurs again.
     */
    private void setDefaultBackgroundBlurImage(ImageView imageView) {
        Bitmap bitmap = getDefaultBackgroundImage();
        if (bitmap == null) {
            bitmap = ImageUtils.fastblur(
                BitmapFactory.decodeResource(getResources(), R.drawable.item_activity_onimage),
                1f,
                200);
            saveDefaultBackgroundImage(bitmap);
        }
        imageView.setImageBitmap(bitmap);
    }

    private static final String FILE_NAME = "family_activity_background.jpg";
    /**
     * Returns null when the cache file does not exist yet (openFileInput throws
     * FileNotFoundException, which is logged) or cannot be decoded.
     */
    private Bitmap getDefaultBackgroundImage() {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = activity.openFileInput(FILE_NAME);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (IOException ioe) {
            Log.e(TAG, ioe.getMessage(), ioe);
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return bitmap;
    }

    /**
     * Written to app-private storage as a JPEG at quality 90; an IOException is only logged.
     */
    private void saveDefaultBackgroundImage(Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            fos = activity.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException ioe) {
            Log.e(TAG, ioe.getMessage(), ioe);
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Rebinds the adapter with the current list and users while keeping the view steady: a list
     * showing its last row jumps to the new last row, otherwise the row nearest the first visible
     * activity returns at the same pixel offset, so older items added above do not move what the
     * user sees.
     */
    @UiThread
    protected void update() {
        boolean lastItemViewed = listView.isLastItemViewed();

        FamilyActivity firstVisibleCellFamilyActivity = listView.retrieveFirstCellFamilyActivity();
        int firstVisibleCellYOffset = listView.retrieveCellYOffsetByNearestFamilyActivity(firstVisibleCellFamilyActivity);

        listAdapter.setFamilyActivities(familyActivities, getCurrentUsers());

        if (lastItemViewed) {
            listView.setSelection(listView.getCount() - 1);
        } else {
            listView.setSelectionFromTop(
                listView.retrieveCellPositionByNearestFamilyActivity(firstVisibleCellFamilyActivity),
                firstVisibleCellYOffset
            );
        }
    }

    protected void beginLoadingFamilyActivity() {
        // Called from afterViews and from a successful family load; the flag keeps the first-page
        // request from being sent twice.
        if (familyObject != null && !familyActivityLoadingStarted) {
            familyActivityLoadingStarted = true;
            loadOldFamilyActivities();
        }
    }

    protected void showTitle() {
        if (familyObject != null) {
            activity.getSupportActionBar().setTitle(familyObject.getFamilyName());
        }
    }

    protected void drawBackground() {
        // A family with an icon URL gets its own blurred image; otherwise, including when no
        // family is set, the cached default blur is used.
        if (familyObject != null && familyObject.getFamily() != null && familyObject.getFamily().getIconImageUrl() != null) {
            familyObject.getFamily().bindBlurImage(backgroundImageView);
        } else {
            setDefaultBackgroundBlurImage(backgroundImageView);
        }
    }

    private void loadOldFamilyActivities() {
        if (familyObject != null && familyActivityLoadingStarted) {
            // Users are reloaded along with each page; their LOADED event triggers another update
            // so rows can draw with the current members.
            familyObject.getJoinedUsers().loadUsers(false);

            if (CollectionUtils.isNotEmpty(familyActivities)) {
                // With items present, it asks for up to 20 activities older than the oldest one
                // held; with none, it asks for the first page from offset 0.
                FamilyActivity criteriaActivity = familyActivities.get(familyActivities.size() - 1); /* Oldest FamilyActivity */
                FamilyActivities.getInstance().loadActivitiesOldestThanHolds(
                    familyObject.getFamily(),
                    criteriaActivity,
                    LIMIT_FAMILY_ACTIVITY_NUM);
            } else {
                FamilyActivities.getInstance().loadActivitiesOf(
                    familyObject.getFamily(),
                    familyActivities.size(),
                    LIMIT_FAMILY_ACTIVITY_NUM);
            }
        }
    }

    private void loadNewFamilyActivities() {
        if (familyObject != null && familyActivityLoadingStarted) {
            familyObject.getJoinedUsers().loadUsers(false);

            if (CollectionUtils.isNotEmpty(familyActivities)) {
                // Mirrors loadOldFamilyActivities but uses the newest activity held (index 0) to
                // ask for anything newer.
                FamilyActivity criteriaActivity = familyActivities.get(0); /* Newest FamilyActivity */
                FamilyActivities.getInstance().loadActivitiesLatestThanHolds(
                    familyObject.getFamily(),
                    criteriaActivity,
                    LIMIT_FAMILY_ACTIVITY_NUM);
            } else {
                FamilyActivities.getInstance().loadActivitiesOf(
                    familyObject.getFamily(),
                    familyActivities.size(),
                    LIMIT_FAMILY_ACTIVITY_NUM);
            }
        }
    }

    /**
     * １件のアクティビィティを最新順を維持しつつ配列に追加するか、更新する
     * 
     * @param insertActivity
     */
    private void insertActivity(FamilyActivity insertActivity) {
        // If the list is empty or the id is below the oldest id held, it is appended. Otherwise
        // the loop stops at the first row whose id is equal (replace) or smaller (insert before
        // it); the oldest row always satisfies one of these. With ids [9,7,4]: 7 replaces index 1,
        // 8 gives [9,8,7,4], 10 goes to index 0, and 2 is appended.
        if (!familyActivities.isEmpty()
            && insertActivity.getId() >= familyActivities.get(familyActivities.size()-1).getId()) {
            int i = 0;
            for (FamilyActivity familyActivity : familyActivities) {
                if (insertActivity.getId() == familyActivity.getId()) {
                    familyActivities.set(i, insertActivity);
                    break;
                } else if (familyActivity.getId() < insertActivity.getId()) {
                    familyActivities.add(i, insertActivity);
                    break;
                }
                i++;
            }
        } else {
            familyActivities.add(insertActivity);
        }
    }

    /**
     * 鮮度の違うアクティビィティ群を１つずつ最新順を維持しつつ配列に追加する
     *
     * @param insertActivities
     */
    private void insertActivity(ArrayList<FamilyActivity> insertActivities) {
        // Each activity is placed by its own id, so the order of the incoming batch does not
        // matter and ids already held are replaced.
        for (FamilyActivity insertActivity : insertActivities) {
            insertActivity(insertActivity);
        }
    }

    /**
     * １件のアクティビィティを配列から見つけて削除する
     *
     * @param removeActivity
     */
    private void removeActivity(FamilyActivity removeActivity) {
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // loop would throw ConcurrentModificationException. The list is redrawn only when
        // something was removed.
        ArrayList<FamilyActivity> removeActivities = new ArrayList<>();
        for (FamilyActivity familyActivity : familyActivities) {
            if (familyActivity.getId() == removeActivity.getId()) {
                removeActivities.add(familyActivity);
            }
        }
        if (CollectionUtils.isNotEmpty(removeActivities)) {
            familyActivities.removeAll(removeActivities);
            update();
        }
    }

    /**
     * 現在のFamilyに所属しているユーザ一覧。
     * ユーザ情報が未だ読み込まれていない場合は空のList&lt;User&gt;
     * @return 現在読み込まれているユーザーの配列
     */
    private List<User> getCurrentUsers() {
        // Before the users have loaded this may be empty; with no family it is a fresh empty list.
        return (familyObject != null) ? familyObject.getJoinedUsers().getUsers() : new ArrayList<>();
    }

    /**
     * 現在のFamilyに所属しているユーザ一覧(ログインユーザを除く)。
     * ユーザ情報が未だ読み込まれていない場合は空のList&lt;User&gt;
     * @return 現在読み込まれているユーザーの配列(自分を除く)
     */
    private List<User> getCurrentMembers() {
        ArrayList<User> list;
        if (familyObject != null) {
            list = new ArrayList<>();
            for (User user : getCurrentUsers()) {
                if (user.getId() != PreferenceUtils.getUserId()) {
                    list.add(user);
                }
            }
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    @Click(R.id.family_activity_send_family_message_button)
    public void sendFamilyMessage() {
        String sendMessageContent = send_family_message_text.getText().toString();
        // Empty text is ignored. The field is cleared and the counter raised before create(),
        // whose outcome arrives as a CREATED FamilyMessage.Event.
        if (StringUtils.isNotEmpty(sendMessageContent)) {
            sendingCount++;
            send_family_message_text.setText("");
            send_family_message_text.setHint(R.string.family_activity_family_message_hint_sending);

            FamilyMessage sendMessage = new FamilyMessage();
            sendMessage.setFamilyId(familyObject.getFamily().getId());
            sendMessage.setContent(sendMessageContent);
            sendMessage.create();
        }
    }

    @AfterTextChange(R.id.family_activity_send_family_message_text)
    public void changeFamilyMessageText(){
        String sendMessage = send_family_message_text.getText().toString();
        // Runs after each text change, so the button is enabled only when a family is set and the
        // field holds text.
        send_family_message_button.setEnabled(familyObject != null && StringUtils.isNotEmpty(sendMessage));
    }

    public void onEvent(PushNotificationUtils.PushReceivedFamilyActivityEvent event) {
        // Pushes for other families are ignored here; for this family, newer activities are
        // fetched.
        if (familyObject != null && familyObject.getFamily().getId() == event.getNotifiedData().getFamilyId()) {
            loadNewFamilyActivities();
        }
    }

    public void onEvent(FamilyContext.CurrentFamilyEvent event) {
        // On success it starts the first load (once), then draws the family's background and
        // title; on failure it only shows a toast.
        if (event.getType() == BaseEvent.EventType.LOADED) {
            if (event.isSuccess()) {
                beginLoadingFamilyActivity();
                drawBackground();
                showTitle();
            } else {
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onEvent(Users.Event event) {
        // The users list is compared by reference, so only the LOADED event of this family's own
        // joined-users list redraws the feed.
        if (familyObject != null
            && familyObject.getJoinedUsers() == event.getSource()
            && event.getType() == BaseEvent.EventType.LOADED) {
            if (event.isSuccess()) {
                // 全データ再表示
                update();
            } else {
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onEvent(FamilyActivities.Event event) {
        if (event.getType() == BaseEvent.EventType.LOADED) {
            if (event.getFamily().getId() == familyObject.getFamily().getId()) {
                // The progress bar is hidden on success and on failure, which re-enables onTop.
                familyActivityLoadProgress.setVisibility(View.GONE);

                if (event.isSuccess()) {
                    switch (event.getKind()) {
                        case OLDEST:
                            // An OLDEST page of 12 with a limit of 20 sets the end flag; OLDEST
                            // then falls through into LATEST, so both kinds merge their activities
                            // the same way.
                            familyActivityReachEnd = (event.getActivities().size() < LIMIT_FAMILY_ACTIVITY_NUM);

                        case LATEST:
                            if (CollectionUtils.isNotEmpty(familyActivities)) {
                                insertActivity(event.getActivities());
                            } else {
                                // Into an empty list the event's list is taken as the list itself
                                // instead of being merged.
                                familyActivities = event.getActivities();
                            }
                            break;
                        default:
                            break;
                    }
                    // Once a page is shown, the family's unread activity count is reset to zero
                    // before the list is redrawn.
                    familyObject.getFamily().setActivityUnreadCount(0L);
                    update();
                } else {
                    Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void onEvent(FamilyMessage.Event event) {
        if (event.getType() == BaseEvent.EventType.CREATED) {
            // One pending send is counted down per CREATED event; at zero or below the normal hint
            // returns and the counter is clamped to 0 so it cannot go negative.
            if (--sendingCount <= 0) {
                send_family_message_text.setHint(R.string.family_activity_family_message_hint);
                sendingCount = 0;
            }
            if (event.isSuccess()) {
                // After a successful send, it scrolls to the bottom and fetches newer activities
                // so the new message appears.
                listView.setSelection(listView.getCount() - 1);
                loadNewFamilyActivities();
            } else {
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onEvent(Entry.LikeEvent event) {
        // A like event in the remembered month drops that month, so the next tap reloads its
        // entries.
        if (isSameYearMonth(lastShowedEntriesEvent, event.getEntry())) {
            lastShowedEntriesEvent = null;
        }

        if (event.getType() == BaseEvent.EventType.DELETED) {
            ArrayList<FamilyActivity> removeActivities = new ArrayList<>();
            for (FamilyActivity familyActivity: familyActivities) {
                // On a deleted like, the current user's "like" activities for that entry are
                // removed and the list is redrawn; likes by other users stay.
                if (familyActivity.getType().equals("like")
                    && familyActivity.getEntry().getId() == event.getEntry().getId()
                    && familyActivity.getUserId() == PreferenceUtils.getUserId()) {
                    removeActivities.add(familyActivity);
                }
            }
            if (CollectionUtils.isNotEmpty(removeActivities)) {
                familyActivities.removeAll(removeActivities);
                update();
            }
        }
    }

    public void onEvent(MonthlyEntries.Event event) {
        // Only a LOADED event of kind ALL for the pending entry's month is handled; events for
        // other months or kinds leave the overlay up until the matching one arrives.
        if ((event.getType() == BaseEvent.EventType.LOADED
            && event.getKind() == MonthlyEntries.Kind.ALL)
            && loadingEntry != null && isSameYearMonth(event, loadingEntry)) {

            entryLoadProgress.setVisibility(View.GONE);

            if (event.isSuccess()) {
                showEntry(event, loadingEntry);
            } else {
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // Cleared after success and after failure, so later month events are ignored.
            loadingEntry = null;
        }
    }

    /**
     * A menu for one message row: copy always comes first, and delete is offered second only when
     * canDeletionByCurrentUser allows it. Its context, fragment and activity are set in
     * newInstance rather than in arguments.
     */
    public static class FamilyMessageMenuDialog extends DialogFragment {
        private Context context;
        private FamilyActivityListFragment familyActivityListFragment;
        private FamilyActivity familyActivity;
        
        public static FamilyMessageMenuDialog newInstance(
            FamilyActivityListFragment familyActivityListFragment,
            FamilyActivity familyActivity) {
            FamilyMessageMenuDialog fragment = new FamilyMessageMenuDialog();
            fragment.context = familyActivityListFragment.getActivity();
            fragment.familyActivityListFragment = familyActivityListFragment;
            fragment.familyActivity = familyActivity;
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Rebuilt by the system, e.g. after a rotation, the menu has no message to act on, so
            // it closes instead of showing.
            if (familyActivity == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        private boolean canDeletionByCurrentUser() {
            // Admins may delete any message; other users may delete only messages whose user id
            // matches the logged-in user.
            return (FamilyContext.getInstance().isCurrentUserAdmin() ||
                (familyActivity.getFamilyMessage() != null
                    && familyActivity.getFamilyMessage().getUserId() == PreferenceUtils.getUserId()));
        }
        private String[] items() {
            // The order is fixed because onCreateDialog maps choice 0 to copy and choice 1 to
            // delete.
            ArrayList<String> items = new ArrayList<>();
            items.add(getString(R.string.family_activity_family_message_copy));
            if (canDeletionByCurrentUser()) {
                items.add(getString(R.string.family_activity_family_message_delete));
            }
            return items.toArray(new String[0]);
        }

        private void copyMessage() {
            // A row without a message shows the copy-failed toast; otherwise the content is placed
            // on the clipboard as plain text.
            if (familyActivity.getFamilyMessage() == null) {
                Toast.makeText(
                    context,
                    context.getString(R.string.family_activity_family_message_copy_failed),
                    Toast.LENGTH_SHORT).show();
            } else {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(
                    "KiDDY family message",
                    familyActivity.getFamilyMessage().getContent());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(
                    context,
                    context.getString(R.string.family_activity_family_message_copied),
                    Toast.LENGTH_SHORT).show();
            }
        }

        private void deleteMessage() {
            if (familyActivity.getFamilyMessage() == null) {
                Toast.makeText(
                    context,
                    context.getString(R.string.family_activity_family_message_delete_failed),
                    Toast.LENGTH_SHORT).show();
            } else {
                // The row is removed from the list and redrawn before the server call, so it
                // disappears at once.
                familyActivityListFragment.removeActivity(familyActivity);

                FamilyMessagesCommand.getInstance().delete(familyActivity.getFamilyMessage(),
                    new Command.CommandCallback() {
                        @Override
                        public void success(CommandResponse response) {
                        }
                        @Override
                        public void error(CommandResponse response) {
                            // On an error other than 404, the activity is put back at its id
                            // position, the list is redrawn and the server's detail is shown.
                            if (response.getMeta().code != 404) {
                                // 404だったら既に削除されているので許容するが、その他のエラーは問題なので復活
                                familyActivityListFragment.insertActivity(familyActivity);
                                familyActivityListFragment.update();

                                Toast.makeText(
                                    context,
                                    response.getMeta().detail,
                                    Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    });
            }
            
        }

        void confirmDeleteMessage() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // On Honeycomb and later, setIconAttribute is looked up by reflection and called with
            // the theme's alert icon attribute; if that fails it is only logged and the dialog has
            // no icon. Earlier versions use the fixed alert drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    Object[] param = { android.R.attr.alertDialogIcon };
                    builder.getClass().getMethod(
                        "setIconAttribute",
                        int.class)
                        .invoke(builder, param);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
            }

            builder.setMessage(R.string.family_activity_family_message_confirm_delete);
            // Only the OK button deletes; cancel just closes the confirmation.
            builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteMessage();
                }
            });
            builder.setNegativeButton(R.string.label_cancel, null);

            builder.show();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // -1 means no item is preselected. A tap acts at once and closes the menu; delete
            // first shows a separate confirmation dialog.
            builder.setSingleChoiceItems(items(), -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            copyMessage();
                            dialog.dismiss();
                            break;

                        case 1:
                            confirmDeleteMessage();
                            dialog.dismiss();
                            break;
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.label_cancel), null);
            return builder.create();
        }
    }
}
