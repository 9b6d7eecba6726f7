/*
 * Runs the app's tabbed home screen and the entry point for posting. A tab index (-1 empty, 0
 * diary, 1 print menu, 2 account) is set by selectTab and rendered by update, which toggles
 * container visibility, tab buttons, action bar title and badges. Each tab's fragment is created
 * once, on first selection. EventBus events from the family, notice, user and print-order models
 * trigger refreshes. Posting goes camera or image picker, then crop, then PostActivity, with the
 * intended post date kept across the round trip.
 */
package me.compath.kiddy.apps.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.viewbadger.BadgeView;
import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Families;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.Notice;
import me.compath.kiddy.apps.model.UnfinishedPrintOrder;
import me.compath.kiddy.apps.model.Users;
import me.compath.kiddy.apps.ui.fragment.AccountFragment;
import me.compath.kiddy.apps.ui.fragment.DiaryFragment;
import me.compath.kiddy.apps.ui.fragment.EmptyFragment;
import me.compath.kiddy.apps.ui.fragment.PrintMenuFragment;
import me.compath.kiddy.apps.util.DateUtils;
import me.compath.kiddy.apps.util.FileUtils;
import me.compath.kiddy.apps.util.ImageUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.PushNotificationUtils;
import me.compath.kiddy.apps.util.TransitionUtils;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity {
	/**
	 * Both the shared-preferences file name and the key inside it; the stored value is the set of
	 * notice ids already shown.
	 */
	private static final String PREF_NAME_NOTICED = "noticed";
	private static final String PREF_KEY_NOTICED = "noticed";

	private static final String TAG = MainActivity.class.getCanonicalName();
	/**
	 * Edge length in pixels used both as the crop bound and as the later image optimization limit.
	 */
	private static final int MAX_CROP_SIZE = 1000;

	/**
	 * Defaults to now when no extra is given; selectTab passes it to the diary fragment once and
	 * then sets it to null.
	 */
	@Extra("date") protected Calendar date = Calendar.getInstance();
	/**
	 * Only read in onNewIntent, where "diary" forces the diary tab.
	 */
	@Extra("tab") protected String tab;

	// タブバー
	@ViewById(R.id.tab_bar)
	protected ViewGroup tabBar;
	// 各タブ内のコンテナ
	@ViewById(R.id.main_diary_container)
	protected ViewGroup diary;
	@ViewById(R.id.main_empty_container)
	protected ViewGroup empty;
	@ViewById(R.id.main_card_container)
	protected ViewGroup card;
	@ViewById(R.id.main_account_container)
	protected ViewGroup account;
	
	@ViewById(R.id.tab_print_exclamation)
	protected ImageView printExclamation;

	/**
	 * 各タブ(背景)
	 */
	@ViewById(R.id.tab_button_diary)
	protected Button buttonDiary;
	@ViewById(R.id.tab_button_card)
	protected Button buttonCard;
	@ViewById(R.id.tab_button_account)
	protected Button buttonAccount;
	/**
	 * Indexed like currentIndex, so position 0, 1, 2 must match diary, card, account.
	 */
	private Button[] tabButtons;

	// Fragment
	private DiaryFragment diaryFragment;
	private EmptyFragment emptyFragment;
	private PrintMenuFragment printMenuFragment;
	private AccountFragment accountFragment;

	// 選択されているタブで使用しているFragment
	private Fragment currentFragment;
	// 選択されているタブのインデックス
	private int currentIndex;
	
	/**
	 * Date chosen for the next post; set by showPost and read in handleCrop after the picker and
	 * crop activities return, and saved as "tmpDate" so it survives recreation.
	 */
	private Calendar postDate;
	/**
	 * This and the family views below come from the options menu, so they stay null until
	 * onCreateOptionsMenu runs; update and the badge code check them for null.
	 */
	private LinearLayout actionMenu;
	
	private TextView familySwitchBadge;
	private ImageButton familySwitchButton;
	private RelativeLayout familyManage;
	private ImageButton familyManageButton;
	private TextView familyActivityBadge;
	private ImageButton familyActivityButton;
	
	/**
	 * Ids of notices already shown, loaded in onCreate and written back in onSaveInstanceState.
	 */
	private Set<String> noticed;
	
	private BadgeView badge;

	public static void start(Context context) {
		start(context, null, null);
	}

	/**
	 * Passing null for tab and date leaves the extras unset, so date falls back to the current
	 * time.
	 */
	public static void start(Context context, String tab, Calendar date) {
		start(context, tab, date, 0);
	}

	public static void start(Context context, String tab, Calendar date, int flag) {
		Intent intent = new Intent(context, MainActivity_.class);
		intent.setFlags(flag);
		intent.putExtra("tab", tab);
		intent.putExtra("date", date);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the tab after recreation; a fresh start begins on the diary tab.
		currentIndex = UiUtils.restoreStateInt(savedInstanceState, "currentIndex", 0);  // 0: diary
		postDate = UiUtils.restoreStateSerializable(savedInstanceState, "tmpDate", null);
		
		SharedPreferences sp = getSharedPreferences(PREF_NAME_NOTICED, Context.MODE_PRIVATE);
		// Copied into a new set because the set returned by getStringSet must not be modified, and
		// notices are added to it later.
		noticed = new HashSet<String>(sp.getStringSet(PREF_KEY_NOTICED, new HashSet<String>()));
		
		// Registration enables the onEvent handlers below; it is paired with the unregister in
		// onDestroy.
		EventBus.getDefault().register(this);
	}
	
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@AfterViews
	protected void afterViews() {
		// Built here because the @ViewById buttons are only assigned after views are injected.
		tabButtons = new Button[] { buttonDiary, buttonCard, buttonAccount };
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Switching to index 0 here only changes the field; the tab is actually shown when
		// onResume calls selectTab.
		if ("diary".equals(tab)) {
			currentIndex = 0;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		registerReceiver(penjaminViewedReceiver, "notificationChanged");

		// An empty family list always forces the empty screen; once families exist again, index -1
		// is turned back into the diary tab so a valid tab is shown.
		if (FamilyContext.getInstance().isFamilyEmpty()) {
			currentIndex = -1;
		}
		else if (currentIndex == -1) {
			currentIndex = 0;  // 0: diary
		}

		selectTab(currentIndex);
		
		Notice.loadCurrent();
		LocalBroadcastManager.getInstance(application);

		TransitionUtils.transitionIfNeeded(this);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The same keys are read back in onCreate.
		outState.putInt("currentIndex", currentIndex);
		outState.putSerializable("tmpDate", postDate);
		
		SharedPreferences sp = getSharedPreferences(PREF_NAME_NOTICED, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// Persisted here as well as in the bundle so shown notices are remembered across app
		// launches, not only recreation.
		ed.putStringSet(PREF_KEY_NOTICED, noticed);
		ed.commit();
	}
	
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        
        // The action menu is a custom action view whose child views are wired here; each button
        // delegates to the diary fragment, which exists once the diary tab has been selected.
        actionMenu = (LinearLayout)MenuItemCompat.getActionView(menu.findItem(R.id.post_edit_action_post));
        
        familySwitchBadge = actionMenu.findViewById(R.id.main_action_family_switch_badge);
        familySwitchButton = actionMenu.findViewById(R.id.main_action_family_switch_button);
        familySwitchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.diaryFragment.switchFamily();
			}
		});

        familyManage = actionMenu.findViewById(R.id.main_action_faimily_setting);
		familyManageButton = actionMenu.findViewById(R.id.main_action_faimily_setting_button);
		familyManageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.diaryFragment.manageDiary();
			}
		});
		
		familyActivityBadge = actionMenu.findViewById(R.id.main_action_family_activity_badge);
        familyActivityButton = actionMenu.findViewById(R.id.main_action_family_activity_button);
        familyActivityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.diaryFragment.familyActivity();
			}
		});
        
        // Re-renders now that the menu views exist, so their visibility and badges match the
        // current tab.
        this.update();
        
        return true;
    }
    
	/**
	 * AndroidAnnotations runs this on the UI thread, so event handlers may call it. The tab bar
	 * appears for any real tab and is hidden for the empty screen (-1); the active tab's button
	 * gets the active background and is disabled so it cannot be re-selected.
	 */
	@UiThread
	protected void update() {
		if (0 <= currentIndex) {
			setTabBarVisible(true);
			
			for (int i = 0; i < tabButtons.length; i++) {
				if (i == currentIndex) {
					tabButtons[i].setBackgroundResource(R.drawable.tab_item_active);
					tabButtons[i].setEnabled(false);
				}
				else {
					tabButtons[i].setBackgroundDrawable(null);
					tabButtons[i].setEnabled(true);
				}
			}
		}
		else {
			setTabBarVisible(false);
		}

		switch (currentIndex) {
		case -1:
			empty.setVisibility(View.VISIBLE);
			diary.setVisibility(View.GONE);
			card.setVisibility(View.GONE);
			account.setVisibility(View.GONE);
			
			if (this.actionMenu != null) {
				this.actionMenu.setVisibility(View.GONE);
			}
			getSupportActionBar().setTitle("");
			break;
		case 0:  // diary
			empty.setVisibility(View.GONE);
			diary.setVisibility(View.VISIBLE);
			card.setVisibility(View.GONE);
			account.setVisibility(View.GONE);
			
			if (this.actionMenu != null) {
				this.actionMenu.setVisibility(View.VISIBLE);
			}
			if (this.familyManage != null) {
				// Only family admins see the manage button.
				if (FamilyContext.getInstance().isCurrentUserAdmin()) {
					this.familyManage.setVisibility(View.VISIBLE);
				}
				else {
					this.familyManage.setVisibility(View.GONE);
				}
			}
			this.updateFamilyActivityBadge();
			// Title is the current family's name, falling back to the app name when no family is
			// selected.
			if (FamilyContext.getInstance().getCurrentFamilyObject() != null) {
				getSupportActionBar().setTitle(FamilyContext.getInstance().getCurrentFamilyObject().getFamilyName());
			}
			else {
				getSupportActionBar().setTitle(R.string.app_name);
			}
			break;
		case 1:  // printMenu
			empty.setVisibility(View.GONE);
			diary.setVisibility(View.GONE);
			card.setVisibility(View.VISIBLE);
			account.setVisibility(View.GONE);
			
			if (this.actionMenu != null) {
				this.actionMenu.setVisibility(View.GONE);
			}
			getSupportActionBar().setTitle(R.string.print_menu_title);
			break;
		case 2:  // account
			empty.setVisibility(View.GONE);
			diary.setVisibility(View.GONE);
			card.setVisibility(View.GONE);
			account.setVisibility(View.VISIBLE);
			
			if (this.actionMenu != null) {
				this.actionMenu.setVisibility(View.GONE);
			}
			getSupportActionBar().setTitle(R.string.account_title);
			break;
		}
		
		this.updateBadge();
		
		updatePrintExclamation();
	}
	
	private void updateBadge() {
		// UiUtils.showBadge receives and returns the BadgeView, which is kept in the field so
		// later calls reuse it.
		badge = UiUtils.showBadge(buttonAccount, badge, 1, PreferenceUtils.shouldAccountBadgeBeShown());
	}
	
	private void updatePrintExclamation() {
		if (isUnfinishedPrintOrder(FamilyContext.getInstance().getUnfinishedPrintOrder())) {
			printExclamation.setVisibility(View.VISIBLE);
		}
		else {
			printExclamation.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * True only when a latest order exists and the day count from
	 * DateUtils.getRelativeDate(latest, now) lies in 1..60. For example a count of 0 gives false,
	 * 60 gives true and 61 gives false.
	 */
	private boolean isUnfinishedPrintOrder(UnfinishedPrintOrder upo) {
		boolean result = false;
		
		if ((upo != null) && (upo.getLatest() != null)) {
			int daysFromLastOrder = DateUtils.getRelativeDate(upo.getLatest(), Calendar.getInstance());
			if (0 < daysFromLastOrder && daysFromLastOrder <= 60) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Does nothing without a current family. The activity badge shows the current family's unread
	 * count; the switch badge shows the sum over all families, so counts 2 and 3 give "5". Either
	 * badge is hidden when its count is 0.
	 */
	private void updateFamilyActivityBadge() {
		if (FamilyContext.getInstance().getCurrentFamilyObject() != null) {
			if (this.familyActivityBadge != null) {
				long unreadCount = FamilyContext.getInstance().getCurrentFamilyObject().getFamily().getActivityUnreadCount();
				if (unreadCount > 0) {
					familyActivityBadge.setVisibility(View.VISIBLE);
					familyActivityBadge.setText(String.valueOf(unreadCount));
				}
				else {
					familyActivityBadge.setVisibility(View.GONE);
				}
			}
			if (this.familySwitchBadge != null) {
				long unreadCount = 0;
				for (FamilyContext.FamilyObject familyObject : FamilyContext.getInstance().getFamilyObjects()) {
					unreadCount += familyObject.getFamily().getActivityUnreadCount();
				}
				if (unreadCount > 0) {
					familySwitchBadge.setVisibility(View.VISIBLE);
					familySwitchBadge.setText(String.valueOf(unreadCount));
				}
				else {
					familySwitchBadge.setVisibility(View.GONE);
				}
			}
		}
		
	}

	@Click(R.id.tab_button_diary)
	public void showDiary() {
		selectTab(0);
	}

	@Click(R.id.tab_button_card)
	public void showCard() {
		// Tracks an analytics event before switching to the print tab.
		MixpanelUtils.track("Print - Start");
		selectTab(1);
	}

	@Click(R.id.tab_button_account)
	public void showAccount() {
		selectTab(2);
	}
	

	/**
	 * 指定されたインデックスのタブを選択し、表示します。
	 *
	 * @param index -1: 空, 0: 絵日記, 1: カード, 2: アカウント
	 */
	private void selectTab(int index) {
		currentIndex = index;

		update();

		Fragment nextFragment = null;
		switch (index) {
		case -1:
			if (emptyFragment == null) {
				emptyFragment = EmptyFragment.getInstance();
				UiUtils.showFragment(this, R.id.main_empty_container, emptyFragment, null, false);
			}
			nextFragment = emptyFragment;
			break;
		case 0:  //diary
			if (diaryFragment == null) {
				diaryFragment = DiaryFragment.getInstance();
				UiUtils.showFragment(this, R.id.main_diary_container, diaryFragment, "diary", false);
			}
			// The launch date is applied once and cleared, so later returns to the diary tab keep
			// the fragment's current date.
			if (date != null) {
				diaryFragment.setDate(date);
				date = null;
			}
			nextFragment = diaryFragment;
			break;
		case 1:  // printMenu
			if (printMenuFragment == null) {
				printMenuFragment = PrintMenuFragment.getInstance();
				UiUtils.showFragment(this, R.id.main_card_container, printMenuFragment, null, false);
			}
			nextFragment = printMenuFragment;
			break;
		case 2:  //account
			if (accountFragment == null) {
				accountFragment = AccountFragment.getInstance();
				UiUtils.showFragment(this, R.id.main_account_container, accountFragment, null, false);
			}
			nextFragment = accountFragment;
			break;
		}

		if (currentFragment == null || nextFragment != currentFragment) {
			currentFragment = nextFragment;
		}
		
		update();
	}

	@Click(R.id.tab_button_camera)
	public void showCamera() {

		// Users without post authority only get a toast. Otherwise the camera screen opens if any
		// back-facing camera exists, else the gallery picker starts with no post date.
		if (!FamilyContext.getInstance().isCurrentUserPostAuthority()) {
			Toast.makeText(this, getString(R.string.message_no_post_authority), Toast.LENGTH_SHORT).show(); 
		}
		else {
			boolean hasBackCamera = false;
			
			// The loop does not stop at the first match; hasBackCamera only needs one back-facing
			// camera.
			int numberOfCameras = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					hasBackCamera = true;
				}
			}
			
			if (hasBackCamera) {
				CameraActivity.start(this);
			}
			else {
				showPost(null);
			}
		}
	}

	@UiThread
	public void setTabBarVisible(boolean visible) {
		if (visible) {
			tabBar.setVisibility(View.VISIBLE);
		}
		else {
			tabBar.setVisibility(View.GONE);
		}
	}
	
	public void showPost(Calendar date) {
		// Stored before the picker starts so handleCrop can forward it to PostActivity when the
		// result arrives.
		postDate = date;
		Crop.pickImage(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful pick starts the crop; a crop result is handled for any result code, while a
		// cancelled pick is ignored.
		if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
			beginCrop(data.getData());
		}
		else if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, data);
		}
	}
	
	private void beginCrop(Uri source) {
		// The crop output always goes to the same cache file, overwriting any earlier crop.
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
		Crop.of(source, destination).withMaxSize(MAX_CROP_SIZE, MAX_CROP_SIZE).asSquare().enableRotation().start(this);
	}

	/**
	 * On success the cropped image is optimized to MAX_CROP_SIZE, saved as JPEG, its bitmap
	 * recycled, and the saved path passed to PostActivity along with postDate. On a crop error its
	 * message is toasted; a cancel does nothing.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			
			String path = FileUtils.getRealPath(this, Crop.getOutput(result));
			
			Bitmap bitmap = ImageUtils.optimizeImageForLibrary(this, path, MAX_CROP_SIZE);
			path = FileUtils.saveJpegToSdCard(bitmap, null);
			bitmap.recycle();
			PostActivity.start(this, this.postDate, path);
		}
		else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A family-activity push only triggers a reload of unread counts; the badges refresh when the
	 * resulting UnreadCountEvent arrives.
	 */
	public void onEvent(PushNotificationUtils.PushReceivedFamilyActivityEvent event) {
		FamilyContext.getInstance().getJoinedFamilies().loadUnreadCount();
	}
	
	public void onEvent(Families.UnreadCountEvent event) {
		if (event.isSuccess()) {
			updateFamilyActivityBadge();
		}
	}
	
	public void onEvent(Notice.Event event) {
		if (event.getType() == BaseEvent.EventType.LOADED) {
			if (event.isSuccess()) {
				final Notice notice = event.getSource();

				// Important notices are shown on every load; other notices only once per id. The
				// id is recorded right after showing.
				if (notice.getId() != null && (notice.isImportant() || !this.noticed.contains(notice.getId().toString()))) {
					
					AlertFragment alertFragment = new AlertFragment();
					Bundle args = new Bundle();
					args.putParcelable("notice", notice);
					alertFragment.setArguments(args);
					alertFragment.show(getSupportFragmentManager(), "notice_dialog");
					this.noticed.add(notice.getId().toString());
				}
			}
		}
	}
	
	/**
	 * A loaded or changed family list that is empty switches to the empty screen; otherwise the
	 * current tab is just re-rendered.
	 */
	public void onEvent(FamilyContext.CurrentFamilyEvent event) {
		if (event.getType() == BaseEvent.EventType.LOADED || event.getType() == BaseEvent.EventType.CHANGED) {
			if (event.isSuccess()) {
				if (event.getSource().isFamilyEmpty()) {
					currentIndex = -1;
					selectTab(currentIndex);
				}
				else {
					update();
				}
			}
		}
	}
	
	public void onEvent(Users.Event event) {
		if (event.getType() == BaseEvent.EventType.LOADED) {
			// Compares by identity, so only user lists belonging to the current family trigger a
			// refresh.
			if ((event.getSource() == FamilyContext.getInstance().getCurrentFamilyObject().getJoinedUsers())) {
				if (event.isSuccess()) {
					update();
				}
			}
		}
	}
	
	public void onEvent(UnfinishedPrintOrder.Event event) {
		if (event.isSuccess()) {
			updatePrintExclamation();
		}
	}
	
    /**
     * Refreshes the account badge when a broadcast arrives; it is registered in onResume.
     */
    private BroadcastReceiver penjaminViewedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	MainActivity.this.updateBadge();
        }
    };


		
    /**
     * Shows a notice passed as the "notice" argument. Important notices cannot be cancelled. The
     * positive button reads OK when there is no URL, "update" for update notices, and "detail"
     * otherwise.
     */
    public static class AlertFragment extends DialogFragment {
    	@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
    		
    		final Notice notice = this.getArguments().getParcelable("notice");

    		final String url = notice.getUrl();
    		
    		if (notice.isImportant()) {
    			this.setCancelable(false);
    		}
    		
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            
            String positiveButtonLabel;
            if (notice.getUrl() == null) {
            	positiveButtonLabel = getString(R.string.label_ok);
            }
            else if (notice.isUpdate()) {
            	positiveButtonLabel = getString(R.string.label_update);
            }
            else {
            	positiveButtonLabel = getString(R.string.label_detail);
            }
            
            alertDialogBuilder
                    .setTitle(notice.getTitle())
                    .setMessage(notice.getBody())
                    .setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog, int which) {
                        	// A URL is opened with ACTION_VIEW and a launch failure is only
                        	// logged. Without a URL, an important notice restarts the host
                        	// activity with its current intent and no transition animation.
                        	if (url != null) {
                        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        		try {
                        			AlertFragment.this.getActivity().startActivity(intent);
                        		}
                        		catch(Exception e) {
                        			Log.d(TAG, "startActivity failed.", e);
                        		}
                        	}
                        	else {
                        		if (notice.isImportant()) {
                        			Intent intent = getActivity().getIntent();
                        			AlertFragment.this.getActivity().overridePendingTransition(0,0);
                        			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        			AlertFragment.this.getActivity().finish();
                        			AlertFragment.this.getActivity().overridePendingTransition(0, 0);
                        			AlertFragment.this.startActivity(intent);                      			
                        		}
                        	}
                        }
                    });
            
            // A second OK button that just closes the dialog is offered only for non-important
            // notices that have a URL.
            if (!notice.isImportant() && notice.getUrl() != null) {
  	            	alertDialogBuilder.setNegativeButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            }
            
            return alertDialogBuilder.create();
    	}
    }
}
