/*
 * Shows the current family's diary as a pager of month pages, under a header with the shown year
 * and month, rows of the family's children and users, and an add button for admins. Data arrives
 * through the default EventBus. FamilyContext, Children, Users and Child events trigger reloads
 * and redraws, while onResume and the pull-to-refresh gesture ask FamilyContext to load. The
 * `date` field and the pager position are kept in step through the adapter's getItemPosition and
 * getItemDate, and `date` is saved with the instance state. One-time popups and dialogs are gated
 * by flags in PreferenceUtils, and the nested FamilySelectDialog switches family or opens the join
 * and create screens.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.model.Children;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.model.Users;
import me.compath.kiddy.apps.ui.activity.CreateFamilyActivity;
import me.compath.kiddy.apps.ui.activity.EnterInvitationCodeActivity;
import me.compath.kiddy.apps.ui.activity.FamilyActivityActivity;
import me.compath.kiddy.apps.ui.activity.FamilyDiaryActivity;
import me.compath.kiddy.apps.ui.activity.MainActivity;
import me.compath.kiddy.apps.ui.adapter.DiaryPagerAdapter;
import me.compath.kiddy.apps.ui.adapter.SwitchFamilyListAdapter;
import me.compath.kiddy.apps.ui.dialog_fragment.PopupInviteFamilyDialog;
import me.compath.kiddy.apps.ui.widget.DiaryListItemAddButtonCell;
import me.compath.kiddy.apps.ui.widget.DiaryListItemChildCell;
import me.compath.kiddy.apps.ui.widget.DiaryListItemUserCell;
import me.compath.kiddy.apps.ui.widget.DiarySwipeRefreshLayout;
import me.compath.kiddy.apps.ui.widget.PagerHeader;
import me.compath.kiddy.apps.util.DateUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.collections.CollectionUtils;

/**
 * Listens to its own ViewPager's page changes to move the header and to tell neighbouring month
 * pages when they are shown or hidden.
 */
@EFragment(R.layout.fragment_diary)
public class DiaryFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
  private static final String TAG = DiaryFragment.class.getCanonicalName();

  @ViewById(R.id.diary_view_pager)
  protected ViewPager viewPager;

  @ViewById(R.id.diary_header)
  protected PagerHeader header;

  @ViewById(R.id.diary_child_progress)
  protected ProgressBar progress;

  @ViewById(R.id.diary_list_item_month_text_year)
  protected TextView textYear;

  @ViewById(R.id.diary_list_item_month_text_month)
  protected TextView textMonth;

  @ViewById(R.id.diary_list_item_child_wrap)
  protected LinearLayout childWrap;

  @ViewById(R.id.diary_list_item_user_wrap)
  protected LinearLayout userWrap;

  @ViewById(R.id.diary_list_item_add_button_wrap)
  protected LinearLayout addButtonWrap;

  @ViewById(R.id.diary_refresh)
  protected DiarySwipeRefreshLayout refreshView;

  @ViewById(R.id.popup_diary_first)
  protected ImageView popupDiary;

  @ViewById(R.id.popup_diary_child_first)
  protected ImageView popupChild;

  private DiaryPagerAdapter pagerAdapter;
  /**
   * Month currently shown. It is restored in onCreate, replaced in afterViews by the cached "date"
   * or the current time, moved to a posted date in afterCurrentFamilyObjectLoaded, updated on each
   * page selection, and saved in onSaveInstanceState.
   */
  private Calendar date;

  private static final int CHILD_CELL_MAX = 4;

  private FamilyContext.FamilyObject getCurrentFamilyObject() {
    return FamilyContext.getInstance().getCurrentFamilyObject();
  }

  /**
   * Both accessors return null when there is no current family object, so every caller checks for
   * null before loading.
   */
  private Children getCurrentChildren() {
    return getCurrentFamilyObject() == null ? null : getCurrentFamilyObject().getJoinedChildren();
  }

  private Users getCurrentUsers() {
    return getCurrentFamilyObject() == null ? null : getCurrentFamilyObject().getJoinedUsers();
  }

  public static DiaryFragment getInstance() {
    return new DiaryFragment_();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // The bundle key "date" matches the one written in onSaveInstanceState; with no saved state
    // the current time is used.
    date = UiUtils.restoreStateSerializable(savedInstanceState, "date", Calendar.getInstance());
    // Paired with unregister in onDestroy; the onEvent methods below receive events only while
    // registered.
    EventBus.getDefault().register(this);

    // Double-brace initialisation: an anonymous HashMap subclass whose instance initialiser adds
    // the family id as a string before the analytics event is sent.
    Map<String, Object> params = new HashMap<String, Object>() {{
      put("family_id", String.valueOf(PreferenceUtils.getFamilyId()));
    }};
    MixpanelUtils.track("Diary - Start", params);
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @AfterViews
  protected void afterViews() {
    // The adapter uses the child fragment manager, so the month pages are nested fragments of this
    // one; onDetach clears that manager.
    pagerAdapter = new DiaryPagerAdapter(getChildFragmentManager());
    viewPager.setId(R.id.diary_view_pager);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(this);
    // Keeps one month alive on each side of the current page, which is what onPageSelected and
    // onPageScrollStateChanged reach for at position - 1 and position + 1.
    viewPager.setOffscreenPageLimit(1);

    // The application cache wins over the date restored in onCreate; only when nothing is cached
    // under "date" does the pager open on the current month.
    Calendar cachedDate = (Calendar) application.getCache("date");
    if (cachedDate != null) {
      date = cachedDate;
    } else {
      date = Calendar.getInstance();
    }

    viewPager.setAdapter(pagerAdapter);
    viewPager.setCurrentItem(pagerAdapter.getItemPosition(date));

    refreshView.setDiaryFragment(this);
    refreshView.setSize(SwipeRefreshLayout.LARGE);
    // The refresh only asks FamilyContext to load again; the spinner is stopped in
    // onEvent(CurrentFamilyEvent) once the LOADED event comes back.
    refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        FamilyContext.getInstance().loadSelf();
      }
    });

    // At most one of the three popups appears per call, in this priority order. The child popup
    // and invite dialog flags are set as soon as they are shown, so each appears once; the first
    // popup's flag is set only when the user closes it in hidePopup.
    if (PreferenceUtils.getPostCount() == 0 && !PreferenceUtils.isDiaryPopupFirstClosed()) {
      // 困ったときのポップアップ表示
      popupDiary.setVisibility(View.VISIBLE);
    } else if (!PreferenceUtils.isDiaryChildPopupFirstClosed()) {
      // 子供を追加してね
      PreferenceUtils.setDiaryChildPopupFirstClosed(true);
      popupChild.setVisibility(View.VISIBLE);
    } else if (!PreferenceUtils.isInviteFamilyPopupOpened()) {
      // ファミリー招待ポップアップ表示
      PreferenceUtils.setInviteFamilyPopupOpened(true);
      PopupInviteFamilyDialog dialogFragment = PopupInviteFamilyDialog.newInstance();
      dialogFragment.show(activity.getFragmentManager(), null);
    }

  }

  @Override
  public void onResume() {
    super.onResume();

    // When refresh() returns false nothing is drawn here, and the same update runs later from the
    // CurrentFamilyEvent LOADED handler.
    if (FamilyContext.refresh()) {
      // 初回のロード完了している場合
      // 状態更新
      afterCurrentFamilyObjectLoaded();
    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("date", date);
  }

  /**
   * onDetach時に強制的にNestedFragmentを外す
   */
  @Override
  public void onDetach() {
    // After super.onDetach, the support Fragment's private field mChildFragmentManager is set to
    // null by reflection. If the support library in use has no field of that name, the
    // NoSuchFieldException is rethrown unchecked and the app crashes.
    super.onDetach();
    try {
      Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
      childFragmentManager.setAccessible(true);
      childFragmentManager.set(this, null);
    } catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * 子供一覧音呼び出し
   */
  private void loadChildren() {
    // When the list isn't loaded yet, loading starts and the drawing happens later in
    // onEvent(Children.Event); when it is loaded, the cached list is drawn at once. loadUsers
    // below follows the same pattern.
    if (getCurrentChildren() != null) {
      if (!getCurrentChildren().getLoadStatus().isSuccess()) {
        getCurrentChildren().loadChildren();
      } else {
        updateChildren();
      }
    }
  }

  private void loadUsers() {
    if (getCurrentUsers() != null) {
      if (!getCurrentUsers().getLoadStatus().isSuccess()) {
        getCurrentUsers().loadUsers();
      } else {
        updateUsers();
      }
    }
  }

  private void showAddButton() {
    // Only admins get the button, and only if the row is empty, so the calls from both
    // updateChildren and updateUsers still add a single cell; reload empties the row so it can be
    // added again.
    if (FamilyContext.getInstance().isCurrentUserAdmin() && addButtonWrap.getChildCount() == 0) {
      addButtonWrap.addView(DiaryListItemAddButtonCell.getInstance(activity));
    }
  }

  public void setDate(Calendar date) {
    this.date = date;
  }

  /**
   * Takes a 1-based month: month 3 becomes Calendar month 2, day 1, and the pager moves to that
   * month's page.
   */
  public void setCurrentDiary(final int year, final int month) {
    Calendar date = Calendar.getInstance();
    date.set(year, month - 1, 1);
    setCurrentDiary(date);
  }

  public void setCurrentDiary(final Calendar date) {
    viewPager.setCurrentItem(pagerAdapter.getItemPosition(date));
  }

  /**
   * True when the page holding the given date is the current page.
   */
  public boolean isShown(final Calendar date) {
    return pagerAdapter.getItemPosition(date) == viewPager.getCurrentItem();
  }

  public View getCurrentRefreshTargetView() {

    // instantiateItem hands back the page the adapter holds for the current position, and the
    // refresh target is that page's diary_container view.
    DiaryCalendarFragment fragment = (DiaryCalendarFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    return fragment.getView().findViewById(R.id.diary_container);
  }

  /**
   * 現在のFamily切り替え後の処理
   */
  private void afterCurrentFamilyObjectLoaded() {
    // Runs after the current family is ready: it sets the title, loads or draws the children and
    // users, moves to a posted date, then may show the store rating dialog and the album popup.
    activity.getSupportActionBar().setTitle(getCurrentFamilyObject().getFamilyName());

    loadChildren();
    loadUsers();

    // A cached "postedDate" moves the pager to that month; the page also scrolls to the day itself
    // only while nothing is cached under "diaryScrolled".
    Calendar postedDate = (Calendar) application.getCache("postedDate");
    if (postedDate != null) {
      // 投稿されている日のカレンダー月にスクロール
      date = postedDate;
      viewPager.setCurrentItem(pagerAdapter.getItemPosition(date));

      if (application.getCache("diaryScrolled") == null) {
        // 投稿日にスクロール
        DiaryCalendarFragment fragment = (DiaryCalendarFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        if (fragment != null) {
          fragment.scrollTo(postedDate);
        }
      }
    }

    boolean isDialogVisible = false;
    if (!PreferenceUtils.isReviewed()) {
      int postCount = PreferenceUtils.getPostCount();
      // Recording the last prompted count means each post count prompts once. Prompts fall on post
      // counts 5, 35, 65 and so on: for 35, (35 - 5) % 30 is 0; for 30 it is 25, so there is no
      // prompt.
      if (postCount > PreferenceUtils.getLastPopupPostCount()) {
        // マーケットへの評価の誘導
        if (postCount == 5 || (postCount - 5) % 30 == 0) {
          // post数5件目、それ以降は30毎
          PreferenceUtils.setLastPopupPostCount(postCount);
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(R.string.dialog_review_title);
          builder.setMessage(R.string.dialog_review_message);
          builder.setPositiveButton(R.string.dialog_review_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The reviewed flag is set before the store page opens, so the prompt never returns
              // after OK; Cancel leaves it unset, so the prompt comes back at the next matching
              // count.
              PreferenceUtils.setReviewed(true);
              Intent intent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse("market://details?id=me.compath.kiddy"));
              startActivity(intent);
            }
          });
          builder.setNegativeButton(R.string.label_cancel, null);
          builder.show();
          isDialogVisible = true;
        }
      }
    }

    // Fires only at exactly 30 posts and only once. At 30 the rating dialog never fires, so the
    // two do not appear together.
    if (PreferenceUtils.getPostCount() == 30 && !PreferenceUtils.isAlbumPopupOpened()) {
      // 30件の投稿があった場合
      PreferenceUtils.setAlbumPopupOpened(true);
      UiUtils.createImageDialog(activity, R.drawable.popup_album, null).show();
      isDialogVisible = true;
    }

    if (!isDialogVisible && popupDiary.getVisibility() != View.VISIBLE && popupChild.getVisibility() != View.VISIBLE) {
    }
  }

  @UiThread
  protected void update() {
    // The year is shown as a number and the month as a full name through the "MMMM" pattern.
    textYear.setText(String.valueOf(date.get(Calendar.YEAR)));
    textMonth.setText(DateUtils.format("MMMM", date.getTime()));
  }

  @UiThread
  protected void updateChildren() {
    // One cell per child is added in list order. The progress bar is hidden, the add button is
    // offered, and the month header is redrawn once the row is filled.
    activity.getSupportActionBar().setTitle(getCurrentFamilyObject().getFamilyName());
    final List<Child> list = getCurrentChildren().getChildren();
    // The cells are cleared first, so an empty list leaves none.
    childWrap.removeAllViews();
    if (CollectionUtils.isNotEmpty(list)) {
      for (int i = 0; i < list.size(); i++) {
        Child child = list.get(i);
        DiaryListItemChildCell cell = DiaryListItemChildCell.getInstance(activity);
        cell.bind(child);
        childWrap.addView(cell);
      }
    }
    progress.setVisibility(View.GONE);
    showAddButton();
    update();
  }

  @UiThread
  protected void updateUsers() {
    // @UiThread runs the body on the main thread, so the event handlers can call this directly.
    // Cells are rebuilt only when the list has entries.
    final List<User> list = getCurrentUsers().getUsers();
    if (CollectionUtils.isNotEmpty(list)) {
      userWrap.removeAllViews();
      for (int i = 0; i < list.size(); i++) {
        User user = list.get(i);
        DiaryListItemUserCell cell = DiaryListItemUserCell.getInstance(activity);
        cell.bind(user);
        userWrap.addView(cell);
      }
    }
    progress.setVisibility(View.GONE);
    showAddButton();
    update();
  }

  /**
   * Empties all three rows and shows the progress bar until the loaded lists come back. Those
   * results return through onEvent(Children.Event) and onEvent(Users.Event), which redraw the
   * rows; the current month page reloads as well.
   */
  public void reload() {
    childWrap.removeAllViews();
    userWrap.removeAllViews();
    addButtonWrap.removeAllViews();
    progress.setVisibility(View.VISIBLE);
    if (getCurrentChildren() != null) {
      getCurrentChildren().loadChildren(false);
    }
    if (getCurrentUsers() != null) {
      getCurrentUsers().loadUsers(false);
    }

    DiaryCalendarFragment fragment = (DiaryCalendarFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    fragment.reload();
  }

  public void switchFamily() {
    // Shown through the framework fragment manager because FamilySelectDialog extends
    // android.app.DialogFragment, not the support class.
    FamilySelectDialog dialogFragment = FamilySelectDialog.newInstance();
    dialogFragment.show(activity.getFragmentManager(), null);
  }

  public void manageDiary() {
    FamilyDiaryActivity.start(getActivity());
  }

  public void familyActivity() {
    FamilyActivityActivity.start(getActivity(), PreferenceUtils.getFamilyId());
  }

  /** NYCポップアップ呼び出し */
  protected void showPopupNyc(int layoutId) {
    // The layout must contain a popup_nyc_btn view. Pressing that button dismisses the dialog and
    // calls showCard, which assumes the host activity is a MainActivity; a touch outside only
    // dismisses the dialog.
    final View view = LayoutInflater.from(getActivity()).inflate(layoutId, null);
    view.setBackgroundColor(Color.parseColor("#00000000"));
    view.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ));

    final Dialog dialog = new Dialog(activity, R.style.MyDialogTheme);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setContentView(view);
    Button button = view.findViewById(R.id.popup_nyc_btn);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dialog.dismiss();
        ((MainActivity) activity).showCard() ;
      }
    });

    dialog.show();

  }


  @Click(R.id.diary_list_item_month_prev)
  protected void prev() {
    // Steps back one month; ViewPager clamps out-of-range positions, so pressing this on the first
    // page does nothing. next() does the same forward.
    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
  }

  @Click(R.id.diary_list_item_month_next)
  protected void next() {
    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
  }


  @Click(R.id.popup_diary_close)
  protected void hidePopup() {
    // Only this close stores a flag; the child popup's flag is already stored when it is shown in
    // afterViews, so hideChildPopup only hides the view.
    PreferenceUtils.setDiaryPopupFirstClosed(true);
    popupDiary.setVisibility(View.GONE);
  }

  @Click(R.id.popup_diary_child_close)
  protected void hideChildPopup() {
    popupChild.setVisibility(View.GONE);
  }

  public void onEvent(FamilyContext.CurrentFamilyEvent event) {
    // Redraws from the loaded family, stops the pull-to-refresh spinner, then reload empties the
    // rows and requests children, users and the current page again.
    if (event.getType() == BaseEvent.EventType.LOADED) {
      afterCurrentFamilyObjectLoaded();
      refreshView.setRefreshing(false);
      reload();
    }
  }

  public void onEvent(FamilyContext.Event event) {
    if (event.getType() == BaseEvent.EventType.CHANGED) {
      reload();
    }
  }

  public void onEvent(Children.Event event) {
    // Events from a Children list other than the current family's are ignored, so a list loaded
    // for an earlier family is not drawn. A failed load shows its message as a toast, as does the
    // Users handler below.
    if (getCurrentChildren() != event.getSource()) return;
    if (event.getType() == BaseEvent.EventType.LOADED) {
      // 子供一覧ロード完了イベント
      if (event.isSuccess()) {
        updateChildren();
      } else {
        Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }
  }

  public void onEvent(Users.Event event) {
    if (getCurrentUsers() != event.getSource()) return;
    if (event.getType() == BaseEvent.EventType.LOADED) {
      // ユーザー一覧ロード完了イベント
      if (event.isSuccess()) {
        updateUsers();
      } else {
        Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Both a changed and a deleted child reload the current children list, which redraws the row
   * through onEvent(Children.Event); other event types are ignored.
   */
  public void onEvent(Child.Event event) {
    switch (event.getType()) {
      case UPDATED:
        childUpdated(event);
        break;
      case DELETED:
        childDeleted(event);
        break;
      default:
        break;
    }
  }

  private void childUpdated(Child.Event event) {
    if (event.isSuccess()) {
      if (getCurrentChildren() != null) {
        getCurrentChildren().loadChildren(false); // 再読み込み
      }
    } else {
      Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  private void childDeleted(Child.Event event) {
    if (event.isSuccess()) {
      if (getCurrentChildren() != null) {
        getCurrentChildren().loadChildren(false); // 再読み込み
      }
    } else {
      Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Lists one row per family, then a "join another diary" row and a "new diary" row. With two
   * families, positions 0 and 1 switch family, 2 opens the invitation code screen and 3 opens
   * family creation.
   */
  public static class FamilySelectDialog extends DialogFragment {

    private ListView switchFamilyListView;
    private LinearLayout switchFamily;
    private List<FamilyContext.FamilyObject> familyObjects;
    /**
     * Checked row position; -1 when the stored family id matches none of the families.
     */
    private int whichItem;

    public static FamilySelectDialog newInstance() {
      FamilySelectDialog fragment = new FamilySelectDialog();
      // Taken at creation and not saved with the dialog; onCreateDialog takes them again when the
      // system rebuilds it.
      fragment.familyObjects = FamilyContext.getInstance().getFamilyObjects();
      fragment.whichItem =  fragment.getSelectedFamilyIndex();
      return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      if (familyObjects == null) {
        // Rebuilt by the system, e.g. after a rotation: taken again as newInstance does.
        familyObjects = FamilyContext.getInstance().getFamilyObjects();
        whichItem = getSelectedFamilyIndex();
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      SwitchFamilyListAdapter adapter = new SwitchFamilyListAdapter(getActivity());
      adapter.setItems(getElementsArray());
      switchFamily = (LinearLayout) LayoutInflater.from(getActivity()).
          inflate(R.layout.dialog_switch_family, null);
      switchFamilyListView = switchFamily.findViewById(R.id.list);
      switchFamilyListView.setAdapter(adapter);
      switchFamilyListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      switchFamilyListView.setItemChecked(whichItem, true);
      builder.setView(switchFamily);
      builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // When no row is checked the position is -1, so getSelectedFamilyObject returns null and
          // getSelectedTransitionIndex returns -1, which falls to the default case and does
          // nothing.
          whichItem = switchFamilyListView.getCheckedItemPosition();
          FamilyContext.FamilyObject familyObject = getSelectedFamilyObject(whichItem);
          if (familyObject != null) {
            FamilyContext.getInstance().changeFamily(familyObject.getFamily().getId());
          } else {
            switch (getSelectedTransitionIndex(whichItem)) {
              case 0:
                EnterInvitationCodeActivity.start(getActivity());
                break;
              case 1:
                CreateFamilyActivity.start(getActivity());
                break;
              default:
                break;
            }
          }
        }
      });
      builder.setNegativeButton(getString(R.string.label_cancel), null);
      return builder.create();
    }

    private List<SwitchFamilyListAdapter.Element> getElementsArray() {
      List<SwitchFamilyListAdapter.Element> elements = getFamilyElementList();
      // The two fixed rows carry an unread count of 0.
      elements.add(new SwitchFamilyListAdapter.Element(getString(R.string.dialog_family_switch_join_another_diary), 0L));
      elements.add(new SwitchFamilyListAdapter.Element(getString(R.string.dialog_family_switch_new_diary), 0L));
      return elements;
    }

    private List<SwitchFamilyListAdapter.Element> getFamilyElementList() {
      ArrayList<SwitchFamilyListAdapter.Element> elements = new ArrayList<SwitchFamilyListAdapter.Element>();
      for (FamilyContext.FamilyObject f : familyObjects) {
        // The second argument is the family's unread activity count, shown beside its name.
        elements.add(new SwitchFamilyListAdapter.Element(f.getFamilyName(), f.getFamily().getActivityUnreadCount()));
      }
      return elements;
    }

    private int getSelectedFamilyIndex() {
      long currentFamilyId = PreferenceUtils.getFamilyId();
      // Linear search by family id; the first match wins.
      for (int i = 0; i < familyObjects.size(); i++) {
        FamilyContext.FamilyObject f = familyObjects.get(i);
        if (currentFamilyId == f.getFamily().getId()) {
          return i;
        }
      }
      return -1;
    }

    private FamilyContext.FamilyObject getSelectedFamilyObject(int whichItem) {
      FamilyContext.FamilyObject object = null;
      try {
        // An index outside the family list, including -1 or a fixed row's position, throws
        // IndexOutOfBoundsException, which is caught, and null is returned.
        object = familyObjects.get(whichItem);
      } catch (Exception ignore) {
      }
      return object;
    }

    private int getSelectedTransitionIndex(int whichItem) {
      // Positions inside the family list give -1, and later ones give their offset past it: with
      // two families, position 2 gives 0 and position 3 gives 1.
      return whichItem < familyObjects.size() ? -1 : whichItem - familyObjects.size();
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    header.onPageScrollStateChanged(state);
    // When a drag starts, the months on each side of the current one are reset before they slide
    // into view. The bounds checks keep position - 1 and position + 1 within 0 to getCount() - 1.
    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
      int position = viewPager.getCurrentItem();
      if (position > 0) {
        DiaryCalendarFragment fragment = (DiaryCalendarFragment) pagerAdapter.instantiateItem(null, position - 1);
        if (fragment != null) {
          fragment.reset();
        }
      }
      if (position < pagerAdapter.getCount() - 1) {
        DiaryCalendarFragment fragment = (DiaryCalendarFragment) pagerAdapter.instantiateItem(null, position + 1);
        if (fragment != null) {
          fragment.reset();
        }
      }
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    header.onPageScrolled(position, positionOffset, positionOffsetPixels);
  }

  @Override
  public void onPageSelected(int position) {
    header.onPageSelected(position);
    // The new page gets onShow and its neighbours get onHidden. `date` then becomes that page's
    // month, and the header text is redrawn from it.
    DiaryCalendarFragment fragment = (DiaryCalendarFragment) pagerAdapter.instantiateItem(viewPager, position);
    fragment.onShow();
    if (position > 0) {
      DiaryCalendarFragment prev = (DiaryCalendarFragment) pagerAdapter.instantiateItem(viewPager, position - 1);
      if (prev != null) {
        prev.onHidden();
      }
    }
    if (position < pagerAdapter.getCount() - 1) {
      DiaryCalendarFragment next = (DiaryCalendarFragment) pagerAdapter.instantiateItem(viewPager, position + 1);
      if (next != null) {
        next.onHidden();
      }
    }
    date = pagerAdapter.getItemDate(position);
    update();
  }
}
