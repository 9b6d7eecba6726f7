/*
 * Lists a month's photo entries grouped by shooting day and exports the ones the user selects
 * through MypocketCommand. loadData fetches the entries, prepareData sorts them newest first, and
 * addEntry packs them into day rows for the adapter. The export button collects the selected
 * entries and starts a chain of asynchronous commands: find the root folder, find or create the
 * target folder, find or create the target tag, then download, upload and tag each entry.
 * progressCnt is the shared cursor into selectedEntries for the whole chain. A failing step stores
 * its callback so the error dialog can rerun exactly that step.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.EntriesCommand;
import me.compath.kiddy.apps.command.MypocketCommand;
import me.compath.kiddy.apps.command.MypocketCommandResponse;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.model.MypocketEntries;
import me.compath.kiddy.apps.model.MypocketEntry;
import me.compath.kiddy.apps.ui.adapter.MypocketExportFilesAdapter;
import me.compath.kiddy.apps.util.MypocketUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.apache.commons.lang3.StringUtils;

/**
 * わがままポケット写真入れフラグメント
 */
@EFragment(R.layout.fragment_mypocket_export)
public class MypocketExportFragment extends MypocketBaseListFragment
										implements View.OnClickListener, MypocketExportErrorDialogFragment.MypocketExportErrorDialogFragmentOnClickListener {
	private static final String TAG = MypocketExportFragment.class.getCanonicalName();

	/** 一覧データ */
	private List<MypocketEntries> entriesList				= new ArrayList<MypocketEntries>();

	/** 一覧表示用アダプター */
	private MypocketExportFilesAdapter adapter				= null;

	/** 書き出しボタン */
	private Button exportButton								= null;

	/** 書き出し進捗ダイアログ */
	private MypocketExportProgressDialogFragment exportProgressDialog	= null;

	/** 選択中エントリー一覧 */
	private List<MypocketEntry> selectedEntries				= null;

	/** 書き出し済み件数 */
	private int progressCnt									= 0;

	/** 書き出し先の親フォルダID */
	private String parentFolderId							= "";

	/** ダウンロードしたイメージ */
	private byte[] downloadImage							= null;

	/** 書き出したファイルID */
	private String fileId									= "";

	/** 直前に実行したコマンド(リトライ用) */
	private MypocketCommandExportBaseCallback targetCallback	= null;

	/** エラーメッセージ */
	private String pendingErrorMessage			= "";

	/** フォアグラウンド状態判定用 */
	private boolean isForeground				= false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.mypocket_export, menu);
		// The export button is the action view of the first menu item, so the menu layout must
		// keep that item first. exportButton stays null until the options menu is built, and the
		// export methods use it.
		exportButton = MenuItemCompat.getActionView(menu.getItem(0)).findViewById(R.id.mypocket_action_button_export);
		exportButton.setOnClickListener(this);
	}

	@AfterViews
	protected void afterViews() {
		// アダプター生成
		adapter = new MypocketExportFilesAdapter(activity);
		// imageList and activity come from the base class. The adapter is attached once here, and
		// updateList later only hands it new items.
		imageList.setAdapter(adapter);

		// リストビュー設定
		imageList.prepareOverScroll(this, 0);

		// 画面初期化
		initViews();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call onCreateOptionsMenu is not invoked, and the export button never
		// exists.
		setHasOptionsMenu(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
		// An error that arrived while paused is shown now, together with the callback that failed,
		// so its retry still reruns the same step.
		isForeground = true;
		if (targetCallback != null && StringUtils.isNotEmpty(pendingErrorMessage)) {
			showErrorDialog(targetCallback, pendingErrorMessage);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		isForeground = false;
		// Keep-screen-on is dropped when the screen is left, even if the export chain is still
		// running.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getNoImageId() {
		return R.drawable.mypocket_export_noimage;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadData() {
		// 進捗ダイアログ(くるくる)表示
		showProgressDialog();

		// 画像取得
		EntriesCommand entriesCommand = EntriesCommand.getInstance();
		// The month is sent as targetMonth plus one, and the family id is read from stored
		// preferences.
		entriesCommand.get(PreferenceUtils.getFamilyId(), targetYear, targetMonth + 1, new EntriesCommand.EntriesCallback() {

			@Override
			public void success(List<Entry> response) {
				dismissProgressDialog();

				// An empty or null list switches to the no-image view and leaves entriesList and
				// the adapter unchanged.
				if (response == null || response.isEmpty()) {
					showNoImage();
					dismissProgressDialog();
					return;
				}
				showListLayout();

				// 日付単位で分けてエントリー(画像)を保持
				prepareData(response);
				updateList();

				dismissProgressDialog();
			}

			@Override
			public void error(CommandResponse response) {
				dismissProgressDialog();
				// On failure only the detail text from the response meta is shown, and the current
				// list stays as it was.
				Toast.makeText(activity, response.getMeta().detail, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * エントリー(画像)情報からリスト表示用情報の作成
	 * @param response エントリー(画像)情報
	 */
	private void prepareData(List<Entry> response) {
		// The rows are rebuilt from scratch on each load. Sorting newest first matters because
		// addEntry only compares an entry with the last row, so photos of one day must be adjacent
		// to share a day group. The sort reorders the response list in place.
		entriesList.clear();

		// 撮影日時で降順ソート
		Collections.sort(response, new Comparator<Entry>() {
			@Override
			public int compare(Entry lhs, Entry rhs) {
				// Comparing rhs to lhs gives descending order. Any entry whose getTakenAt is null
				// would throw here.
				return rhs.getTakenAt().compareTo(lhs.getTakenAt());
			}
		});

		// 一覧用にデータ準備
		for (Entry entry : response) {
			addEntry(entry);
		}
	}

	/**
	 * エントリー(画像)情報をリスト表示用情報に追加
	 * @param entry エントリー(画像)情報
	 */
	private void addEntry(Entry entry) {
		// Each entry gets its own wrapper, and that wrapper holds its selection state; onClick
		// later reads isSelected from these wrappers.
		MypocketEntry mypocketEntry = new MypocketEntry(entry);

		MypocketEntries entries = null;
		// An empty list means this is the first entry, and it always starts a titled row.
		if (entriesList.size() == 0) {
			// データがない場合は新規で作成
			entries = createEntries(mypocketEntry, true);
			entriesList.add(entries);
		} else {
			// 前回画像と同じ日付の場合は同じMypocketEntriesに追加する
			entries = entriesList.get(entriesList.size() - 1);
			// Example, newest first: two photos on day 5, then one on day 4. The first opens a
			// titled row. The second joins that row if canAdd allows; otherwise it opens an
			// untitled row for day 5. The third differs in day and opens a new titled row. So a
			// day's title appears only on its first row.
			if (sameDay(entries.getTakenAt(), entry.getTakenAt()) && entries.canAdd()) {
				// 同じ日付で追加可能な場合は同じ行に追加
				entries.addEntry(mypocketEntry);
			} else if (!sameDay(entries.getTakenAt(), entry.getTakenAt())) {
				// 日にちが異なる場合は新規作成
				entries = createEntries(mypocketEntry, true);
				entriesList.add(entries);
			} else if (!entries.canAdd()) {
				// 同じ日付で追加できない場合はタイトルなしで新しく枠をつくる
				entries = createEntries(mypocketEntry, false);
				entriesList.add(entries);
			}
		}
	}

	/**
	 * リスト表示用情報を新規に作成
	 * @param mypocketEntry エントリー(画像)情報
	 * @param showTitle タイトル有無
	 * @return リスト表示用情報
	 */
	private MypocketEntries createEntries(MypocketEntry mypocketEntry, boolean showTitle) {
		// Every row starts with exactly one entry. showTitle marks whether the row begins a new
		// day.
		MypocketEntries entries = new MypocketEntries();
		entries.addEntry(mypocketEntry);
		entries.setShowTitle(showTitle);
		return entries;
	}

	/**
	 * 同じ日にちか判定
	 * @param cal1 比較元
	 * @param cal2 比較先
	 * @return 同じ日にちならtrue、異なる場合false
	 */
	private boolean sameDay(Calendar cal1, Calendar cal2) {
		// Only calendar fields are compared, so time of day is ignored. Example: 23:59 on one day
		// and 00:01 on the next differ in DAY_OF_MONTH, so the result is false.
		return cal1.get(Calendar.YEAR)			== cal2.get(Calendar.YEAR)
			&& cal1.get(Calendar.MONTH)			== cal2.get(Calendar.MONTH)
			&& cal1.get(Calendar.DAY_OF_MONTH)	== cal2.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * リスト表示
	 */
	private void updateList() {
		// Called after prepareData has refilled entriesList.
		adapter.setItems(entriesList);
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Rows are scanned in display order, so selectedEntries, and with it the export order,
		// follows the newest-first list.
		selectedEntries = new ArrayList<MypocketEntry>();
		for (MypocketEntries entries : entriesList) {
			for (MypocketEntry entry : entries.getEntries()) {
				if (entry.isSelected()) {
					selectedEntries.add(entry);
				}
			}
		}

		// With nothing selected, only an alert is shown and no command runs.
		if (selectedEntries.size() == 0) {
			exportButton.setEnabled(true);
			MypocketExportAlertDialogFragment.getInstance(R.string.mypocket_export_no_select)
				.show(getFragmentManager(), "EXPORT_ALERT_NO_SELECTION");
		} else {
			// The cursor is reset before the dialog is built, so the dialog starts at 1 of the
			// selected count.
			progressCnt = 0;
			showExportProgressDialog();
			searchPhotoRootFolder();
		}
	}

	/**
	 * わがままポケット写真フォルダ存在確認
	 */
	private void searchPhotoRootFolder() {
		MypocketCommand command = MypocketCommand.getInstance();
		// An empty parent id searches the top level. If no folder of the given name is found, the
		// chain ends after dismissing the progress dialog.
		command.searchFolder("", "", new MypocketCommandExportBaseCallback() {

			@Override
			protected void successProcess(MypocketCommandResponse response) {
				// parentFolderId is kept in a field because searchKiddyFolder and
				// createKiDDYFolder both use it as the parent.
				parentFolderId = searchFolderIdByName(response.getResponse(), "フォト");
				if (StringUtils.isNotEmpty(parentFolderId)) {
					// KiDDYフォルダ存在確認
					searchKiddyFolder();
				} else {
					dismissExportProgressDialog();
				}
			}

			// Each callback's retryCommand reruns its own step. onPositiveButtonClick calls it
			// after an error.
			@Override
			protected void retryCommand() {
				searchPhotoRootFolder();
			}
		});
	}

	/**
	 * KiDDYフォルダ存在確認
	 */
	private void searchKiddyFolder() {
		MypocketCommand command = MypocketCommand.getInstance();
		command.searchFolder(parentFolderId, "", new MypocketCommandExportBaseCallback() {

			@Override
			protected void successProcess(MypocketCommandResponse response) {
				String folderId = searchFolderIdByName(response.getResponse(), "KiDDY");
				if (StringUtils.isNotEmpty(folderId)) {
					// The id is saved to preferences before the chain moves on to the tag step.
					PreferenceUtils.setMypocketFolderId(folderId);
					// KiDDYタグ存在確認
					searchKiDDYTag();
				} else {
					// KiDDYフォルダ作成
					createKiDDYFolder();
				}
			}

			@Override
			protected void retryCommand() {
				searchKiddyFolder();
			}
		});
	}

	/**
	 * フォルダ情報からフォルダID取得
	 * @param response フォルダ情報
	 * @param folderName フォルダ名
	 * @return フォルダID、存在しない場合空文字
	 */
	@SuppressWarnings("unchecked")
	private String searchFolderIdByName(Map<String, Object> response, String folderName) {
		String folderId = "";
		String tmpFolderName = "";

		// The files value may be absent, a single map, or a list of maps; when it is absent the id
		// is empty.
		if (response.get("files") == null) {
			return folderId;
		}
		// A lone map is checked directly; without this branch the cast to List below would throw
		// ClassCastException.
		if (response.get("files") instanceof Map) {
			Map<String, Object> tmpFolder = (Map<String, Object>) response.get("files");
			tmpFolderName = (String) tmpFolder.get("fileName");
			if (StringUtils.isNotEmpty(tmpFolderName) && tmpFolderName.equals(folderName)) {
				folderId = (String) tmpFolder.get("fileId");
				return folderId;
			}
			return folderId;
		}

		List<Map<String, Object>> folderList = (List<Map<String, Object>>) response.get("files");
		// The first folder whose fileName equals folderName exactly wins, and later duplicates are
		// ignored.
		for (Map<String, Object> folder : folderList) {
			tmpFolderName = (String) folder.get("fileName");
			if (StringUtils.isNotEmpty(tmpFolderName) && tmpFolderName.equals(folderName)) {
				folderId = (String) folder.get("fileId");
				break;
			}
		}
		return folderId;
	}

	/**
	 * KiDDYフォルダ新規作成
	 */
	private void createKiDDYFolder() {
		MypocketCommand command = MypocketCommand.getInstance();
		command.createFolder(parentFolderId, "KiDDY", new MypocketCommandExportBaseCallback() {

			@SuppressWarnings("unchecked")
			@Override
			protected void successProcess(MypocketCommandResponse response) {
				// A created folder's id is read from the key folderId, not fileId as in search
				// results.
				String folderId = (String) response.getResponse().get("folderId");
				PreferenceUtils.setMypocketFolderId(folderId);
				searchKiDDYTag();
			}

			@Override
			protected void retryCommand() {
				createKiDDYFolder();
			}
		});
	}

	/**
	 * KiDDYタグ存在確認
	 */
	private void searchKiDDYTag() {
		MypocketCommand command = MypocketCommand.getInstance();
		command.getAllTags(new MypocketCommandExportBaseCallback() {

			@Override
			protected void successProcess(MypocketCommandResponse response) {
				// The tag lookup is delegated to MypocketUtils. An empty result means no such tag,
				// which leads to creating it.
				String tagId = MypocketUtils.searchTagIdByName(response.getResponse(), "KiDDY");
				if (StringUtils.isNotEmpty(tagId)) {
					PreferenceUtils.setMypocketTagId(tagId);
					// わがままポケットファイルアップロード
					downloadEntryImage();
				} else {
					// KiDDYタグ作成
					createKiDDYTag();
				}
			}

			@Override
			protected void retryCommand() {
				searchKiDDYTag();
			}
		});
	}

	/**
	 * KiDDYタグ新規作成
	 */
	private void createKiDDYTag() {
		MypocketCommand command = MypocketCommand.getInstance();
		command.createTag("KiDDY", new MypocketCommandExportBaseCallback() {

			@Override
			protected void successProcess(MypocketCommandResponse response) {
				String tagId = (String) response.getResponse().get("tagId");
				PreferenceUtils.setMypocketTagId(tagId);
				// わがままポケットファイルアップロード
				downloadEntryImage();
			}

			@Override
			protected void retryCommand() {
				createKiDDYTag();
			}
		});
	}

	/**
	 * エントリーイメージダウンロード
	 */
	private void downloadEntryImage() {
		// Reached with progressCnt 0 from the tag steps and again from retries. Once every entry
		// is done, it finishes instead of downloading.
		if (progressCnt >= selectedEntries.size()) {
			// 画像書き出し完了
			exportFinish();
		} else {
			Entry entry = selectedEntries.get(progressCnt).getEntry();
			// The larger file is requested first by rewriting the URL. Example:
			// .../photos/a_640.jpg becomes .../photos_org/a_org.jpg.
			String imageUrl = entry.getImageUrl().replace("photos", "photos_org").replace("_640.", "_org.");
			MypocketCommand command = MypocketCommand.getInstance();
			command.downLoadImage(imageUrl, new MypocketCommandExportBaseCallback() {

				// success is overridden directly, so the image bytes are taken as soon as the
				// download returns, and successProcess is left empty.
				@Override
				public void success(MypocketCommandResponse response) {
					downloadImage = response.getImage();
					// ファイルアップロード
					uploadFile();
				}

				@Override
				protected void successProcess(MypocketCommandResponse response) {
				}

				// Any failure of the larger file falls back once to the unmodified URL. Only if
				// that also fails is the error dialog shown.
				@Override
				public void error(MypocketCommandResponse response) {
					// 失敗時は640ファイルをダウンロードしてみる
					MypocketCommand command = MypocketCommand.getInstance();
					command.downLoadImage(selectedEntries.get(progressCnt).getEntry().getImageUrl(), new MypocketCommandExportBaseCallback() {

						@Override
						public void success(MypocketCommandResponse response) {
							downloadImage = response.getImage();
							// ファイルアップロード
							uploadFile();
						}

						@Override
						protected void successProcess(MypocketCommandResponse response) {
						}

						@Override
						public void error(MypocketCommandResponse response) {
							// The inner callback is stored, but its retry restarts
							// downloadEntryImage, so the larger file is tried again first.
							showErrorDialog(this, response.getErrorMessage());
						}

						@Override
						protected void retryCommand() {
							downloadEntryImage();
						}
					});
				}

				@Override
				protected void retryCommand() {
					downloadEntryImage();
				}
			});
		}
	}

	/**
	 * ファイルアップロード
	 */
	private void uploadFile() {
		// Uses the same cursor as the download, so progressCnt must not change between the two
		// steps.
		Entry entry = selectedEntries.get(progressCnt).getEntry();

		// 撮影日時をわがままポケットの日付形式に変換
		SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
		// The offset is quoted literal text, not computed, so the date fields are formatted in Japan
		// time to match the suffix "+09:00".
		formatter.applyPattern("yyyy-MM-dd'T'HH:mm:ss'+09:00'");
		formatter.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		String shotDate = formatter.format(entry.getTakenAt().getTime());

		int lastIndex = entry.getImageUrl().lastIndexOf("/");
		// The file name is the last path segment with _640 removed; for example, a_640.jpg gives
		// a.jpg. The unmodified URL is used here, not the rewritten one.
		String fileName = entry.getImageUrl().substring(lastIndex + 1).replace("_640", "");
		String comment = entry.getComment();
		// The title stands in when the comment is null or empty.
		if (StringUtils.isEmpty(comment)) {
			comment = entry.getTitle();
		}

		MypocketCommand command = MypocketCommand.getInstance();
		// The coordinates are sent as decimal strings built by Double.toString.
		command.uploadImage(fileName, comment, shotDate, Double.toString(entry.getLat()), Double.toString(entry.getLng()), downloadImage, new MypocketCommandExportBaseCallback() {

			@SuppressWarnings("unchecked")
			@Override
			protected void successProcess(MypocketCommandResponse response) {
				// The bytes are cleared only on success, so a retry of this step after a failure
				// still has them to upload.
				downloadImage = null;

				// KiDDYタグ付与処理を登録
				fileId = (String) response.getResponse().get("fileId");
				setKiDDYTag();
			}

			@Override
			protected void retryCommand() {
				uploadFile();
			}
		});
	}

	/**
	 * KiDDYタグ付与
	 */
	private void setKiDDYTag() {
		MypocketCommand command = MypocketCommand.getInstance();
		command.updateFileTag(fileId, new MypocketCommandExportBaseCallback() {

			@Override
			protected void successProcess(MypocketCommandResponse response) {
				fileId = "";
				// The cursor advances only after tagging succeeds, so a retry anywhere in the
				// per-entry chain redoes the same entry. The dialog shows the next number: with 3
				// selected, after the first entry progressCnt is 1 and the dialog reads 2/3.
				progressCnt++;
				if (progressCnt >= selectedEntries.size()) {
					exportFinish();
				} else {
					exportProgressDialog.updateProgressCnt(progressCnt + 1);
					downloadEntryImage();
				}
			}

			@Override
			protected void retryCommand() {
				setKiDDYTag();
			}
		});
	}

	/**
	 * エラーダイアログの表示
	 * @param callback 直前実行コマンド
	 * @param errorMessage エラーメッセージ
	 */
	private void showErrorDialog(MypocketCommandExportBaseCallback callback, String errorMessage) {
		// The callback is stored even when the dialog can be shown, so the positive button can
		// retry it.
		targetCallback = callback;
		// When not in the foreground, the message is kept and onResume shows it with the same
		// stored callback.
		if (isForeground) {
			MypocketExportErrorDialogFragment dialogFragment = MypocketExportErrorDialogFragment.getInstance(this, errorMessage);
			dialogFragment.show(getFragmentManager(), "ExportErrorDialogFragment");
			pendingErrorMessage = null;
		} else {
			pendingErrorMessage = errorMessage;
		}
	}
	/**
	 * 画像書き出し中ダイアログを非表示にする
	 */
	private void dismissExportProgressDialog() {
		if (exportProgressDialog != null) {
			exportProgressDialog.dismiss();
		}
		// Also re-enables the export button and drops keep-screen-on, ending the state that
		// showExportProgressDialog began.
		exportProgressDialog = null;
		exportButton.setEnabled(true);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * 画像書き出し中ダイアログを表示する
	 */
	private void showExportProgressDialog() {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		exportButton.setEnabled(false);
		exportProgressDialog = MypocketExportProgressDialogFragment.getInstance(progressCnt + 1, selectedEntries.size());
		// The user cannot dismiss the dialog while commands run; only dismissExportProgressDialog
		// closes it.
		exportProgressDialog.setCancelable(false);
		exportProgressDialog.show(getFragmentManager(), "ExportProgressDialogFragment");
	}

	/**
	 * 画像書き出し完了
	 */
	private void exportFinish() {
		// Completion and the decline paths share clearSelectedFiles, which also closes the
		// progress dialog.
		clearSelectedFiles();
		Toast.makeText(activity, R.string.mypocket_export_finish, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 選択中ファイルのクリア
	 */
	private void clearSelectedFiles() {
		// Only the exported selection is cleared, and the adapter refresh shows the entries as
		// unchecked.
		for(MypocketEntry entry : selectedEntries){
			entry.setSelected(false);
		}
		adapter.notifyDataSetChanged();
		imageList.invalidate();
		dismissExportProgressDialog();
	}

	/* (非 Javadoc)
	 * @see me.compath.kiddy.apps.ui.fragment.MypocketExportErrorDialogFragment.MypocketExportErrorDialogFragmentOnClickListener#onPositiveButtonClick()
	 */
	@Override
	public void onPositiveButtonClick() {
		// Reruns the step that failed. targetCallback is cleared afterwards, so it must be set
		// whenever the dialog's positive button fires.
		targetCallback.retryCommand();
		targetCallback = null;
	}

	/* (非 Javadoc)
	 * @see me.compath.kiddy.apps.ui.fragment.MypocketExportErrorDialogFragment.MypocketExportErrorDialogFragmentOnClickListener#onNegativeButtonClick()
	 */
	@Override
	public void onNegativeButtonClick() {
		targetCallback = null;
		clearSelectedFiles();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void cancelAutoLogin() {
		// Handled like declining the error dialog: the pending retry is dropped and the selection
		// is reset.
		targetCallback = null;
		clearSelectedFiles();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getHeaderBackgroundColorId() {
		return R.color.mypocket_export_header_background;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getHeaderTextColorId() {
		return R.color.mypocket_export_header_text;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getNoImageTextColor() {
		return R.color.mypocket_export_no_image_text;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getTitleId() {
		return R.string.mypocket_title_export;
	}

	/**
	 * インスタンスの取得
	 * @return MypocketExportFragment
	 */
	public static MypocketExportFragment getInstance() {
		// Returns the generated AndroidAnnotations subclass, which binds the layout and runs
		// afterViews.
		return new MypocketExportFragment_();
	}

	/**
	 * わがままポケット書き出し処理共通エラーハンドリング
	 * わがままポケットへの画像書き出し時のコマンド実行時に利用。
	 */
	private abstract class MypocketCommandExportBaseCallback extends MypocketBaseFragment.MypocketCommandBaseCallback {
		public MypocketCommandExportBaseCallback() {
			// Sets the base flag showToast to false; errors are reported by errorProcess through
			// the retry dialog instead.
			showToast = false;
		}

		/* (非 Javadoc)
		 * @see me.compath.kiddy.apps.ui.fragment.MypocketBaseFragment.MypocketCommandBaseCallback#errorProcess(me.compath.kiddy.apps.command.MypocketCommandResponse)
		 */
		@Override
		protected void errorProcess(MypocketCommandResponse response) {
			// Passing this callback lets the dialog's positive button rerun this exact step
			// through retryCommand.
			showErrorDialog(this, response.getErrorMessage());
		}
	}
}
