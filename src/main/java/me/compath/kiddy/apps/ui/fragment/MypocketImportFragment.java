/*
 * Lists one month of photos from a remote photo store as dated rows and lets the user turn one
 * photo into a new post. loadData asks for a page of photos in the month's date range,
 * parseImportData groups them into MypocketFiles rows in importFiles, and on page 1 the month's
 * existing entries are counted per day into kiddyEntryCnt before the adapter is refreshed. A tap
 * sets selectedFile and isProgress, loadImage downloads the original, crop rotates it, writes it
 * to the external cache and asks for a crop, and onActivityResult hands the cropped file to
 * startPost. selectedFile, isProgress and isFiresCrop carry this one-photo-at-a-time flow and are
 * cleared in onActivityResult, loadImage's error branch and cancelAutoLogin.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.EntriesCommand;
import me.compath.kiddy.apps.command.MypocketCommand;
import me.compath.kiddy.apps.command.MypocketCommandResponse;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.model.MypocketFile;
import me.compath.kiddy.apps.model.MypocketFiles;
import me.compath.kiddy.apps.ui.activity.PostActivity;
import me.compath.kiddy.apps.ui.adapter.MypocketImportFilesAdapter;
import me.compath.kiddy.apps.util.FileUtils;
import me.compath.kiddy.apps.util.ImageUtils;
import me.compath.kiddy.apps.util.IntentUtils;
import me.compath.kiddy.apps.util.MypocketUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_mypocket_import)
public class MypocketImportFragment extends MypocketBaseListFragment {
	/** ログ用TAG */
	private static final String TAG = MypocketImportFragment.class.getCanonicalName();
	
	/**
	 * Request code that onActivityResult uses to recognise the crop result.
	 */
	private static final int REQUEST_CROP = 10;
	/**
	 * Request code that onActivityResult uses to recognise the post result, which updates the day
	 * counts.
	 */
	private static final int REQUEST_POST = 20;
	
	/**
	 * crop prefixes this name with "_<millis>_", so cleanUpTempFiles matches it with endsWith
	 * rather than equality.
	 */
	private static final String MYPOCKET_TEMP_FILE = "mypocket_temp.jpg";
	/**
	 * Fixed output path the crop request writes to; onActivityResult reads the crop back from it.
	 */
	private static final String MYPOCKET_CROP_FILE = "mypocket_crop.jpg";
	
	/**
	 * Rows in display order, each holding photos of a single shot date; rows are appended across
	 * pages and the list is cleared only when page 1 is loaded.
	 */
	private List<MypocketFiles> importFiles = new ArrayList<MypocketFiles>();
	
	/** 一覧表示するKiddyエントリ」数カウント用 */
	private Map<String, Integer> kiddyEntryCnt = new HashMap<String, Integer>();
	
	/** リスト表示用アダプター */
	private MypocketImportFilesAdapter adapter = null;
	
	/**
	 * Photo being imported; set on tap and read by crop, startPost and the REQUEST_POST result.
	 */
	private MypocketFile selectedFile = null;
	
	/**
	 * Off-screen ImageView that AQuery downloads into; created on the first download and reused
	 * after that.
	 */
	private ImageView tempImage = null;
	
	/**
	 * True from a tap until the import ends, so a second tap cannot start a parallel import.
	 */
	private boolean isProgress = false;
	
	/**
	 * Lets onActivityResult handle a successful crop result once, until the flow resets the flag.
	 */
	private boolean isFiresCrop = false;
	
	public static MypocketImportFragment getInstance() {
		return new MypocketImportFragment_();
	}
	
	@Override
	public void onDestroyView() {
		// Clears the listener so the adapter keeps no reference to this fragment's listener after
		// the view is gone.
		this.adapter.setImageViewOnclickListener(null);
		
		super.onDestroyView();
	}

	@AfterViews
	protected void afterViews() {
		adapter = new MypocketImportFilesAdapter(activity);
		adapter.setImageViewOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isProgress == false) {
					isProgress = true;
					
					// The adapter must tag each thumbnail view with its MypocketFile; this cast
					// relies on that.
					selectedFile = (MypocketFile) v.getTag();
					loadImage();
				}
			}
		});
		imageList.setAdapter(adapter);
		imageList.prepareOverScroll(this, getResources().getDimensionPixelSize(R.dimen.mypocket_import_listview_overscroll_height));
		
		initViews();
	}

	@Override
	protected int getTitleId() {
		return R.string.mypocket_title_import;
	}

	@Override
	protected int getHeaderBackgroundColorId() {
		return R.color.mypocket_base_backgroud;
	}

	@Override
	protected int getHeaderTextColorId() {
		return R.color.mypocket_import_header_text;
	}

	@Override
	protected int getNoImageTextColor() {
		return R.color.mypocket_import_no_image_text;
	}
	
	@Override
	protected int getNoImageId() {
		return R.drawable.mypocket_import_noimage;
	}

	@Override
	protected void loadData() {
		showProgressDialog();
		Calendar calendar = Calendar.getInstance();
		// Months are zero-based here, which is why the entries call adds 1.
		calendar.set(Calendar.YEAR, targetYear);
		calendar.set(Calendar.MONTH, targetMonth);
		// The current month's range ends today; any other month ends on its last day, e.g.
		// targetYear 2023, targetMonth 1 gives to=2023-02-28 and from=2023-02-01.
		if (targetYear != currentYear || targetMonth != currentMonth) {
			// Today's day would overflow a shorter month into the next one, so day 1 is set first.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		
		// The same yyyy-MM-dd form is used in countKiddyData and startPost, so count keys match
		// shot dates.
		SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
		formatter.applyPattern("yyyy-MM-dd");
		String to = formatter.format(calendar.getTime());
		// Reuses the end date's calendar; moving to day 1 yields the start of the range.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		String from = formatter.format(calendar.getTime());
		
		MypocketCommand command = MypocketCommand.getInstance();
		command.searchPhotos(from, to, page, new MypocketCommandBaseCallback() {
			@Override
			protected void successProcess(MypocketCommandResponse response) {
				// false means this page had no photos, so neither counts nor list are refreshed.
				if (parseImportData(response.getResponse())) {
					// Entry counts are fetched only with the first page; later pages reuse them.
					if (page == 1) {
						EntriesCommand entriesCommand = EntriesCommand.getInstance();
						// Converts the zero-based Calendar month to 1-12.
						entriesCommand.get(PreferenceUtils.getFamilyId(), targetYear, targetMonth + 1, new EntriesCommand.EntriesCallback() {
							@Override
							public void success(List<Entry> entries) {
								countKiddyData(entries);
								updateList();
							}
							@Override
							public void error(CommandResponse error) {
								// Without the counts the photos are still listed.
								updateList();
							}
						});
					} else {
						updateList();
					}
				}
			}

			@Override
			protected void errorProcess(MypocketCommandResponse response) {
			}

			@Override
			protected void retryCommand() {
				// Repeats the request for the same page.
				loadData();
			}
		});
	}
	
	/**
	 * Kiddyに登録されているエントリ数を日付毎に集計する
	 */
	private void countKiddyData(List<Entry> response) {
		// Cleared first so the map holds counts for this response only.
		kiddyEntryCnt.clear();
		SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
		formatter.applyPattern("yyyy-MM-dd");
		// Counts entries per taken date, e.g. three entries on 2023-05-04 give {"2023-05-04": 3}.
		for (Entry entry : response) {
			String date = formatter.format(entry.getTakenAt().getTime());
			if (kiddyEntryCnt.containsKey(date)) {
				int cnt = kiddyEntryCnt.get(date);
				kiddyEntryCnt.put(date, cnt + 1);
			} else {
				kiddyEntryCnt.put(date, 1);
			}
		}
	}
	
	/**
	 * リスト更新
	 */
	private void updateList() {
		adapter.setKiddyCnt(kiddyEntryCnt);
		adapter.setItems(importFiles);
	}
	
	/**
	 * インポート対象データパース
	 * 
	 * 日付毎にまとめてインポート取り込みを実施（日付を跨いで「まとめ」は行わない）
	 * @param response 
	 */
	private boolean parseImportData(Map<String, Object> response) {
		boolean fileExists = false;
		// A null "files" value means the page returned no photos.
		if (response.get("files") != null) {
			fileExists = true;
		}
		
		if (page == 1) {
			// A first page replaces everything loaded before.
			importFiles.clear();
			
			if (fileExists == false) {
				showNoImage();
				return false;
			}
		} else {
			if (fileExists == false) {
				// Moves page back by one, so page is not left pointing at a page with no photos.
				page--;
				return false;
			}
		}
		
		showListLayout();
		
		// One photo arrives as a single Map, several as a List of Maps.
		if (response.get("files") instanceof Map) {
			addImportFile((Map<String, Object>) response.get("files"));
		} else {
			List<Map<String, Object>> fileList = (List<Map<String, Object>>) response.get("files");
			for (Map<String, Object> jsonObject : fileList) {
				addImportFile(jsonObject);
			}
		}
		
		return true;
	}


	/**
	 * Appends a photo to the last row when that row has the same shot date and canAdd allows it; a
	 * new date starts a titled row, and a full row of the same date continues in an untitled row.
	 * Example: A and B on 05-04 share a row, C on 05-05 opens a titled row. The last row may come
	 * from an earlier page, so grouping continues across pages.
	 */
	private void addImportFile(Map<String, Object> data) {
		MypocketFile importFile = new MypocketFile();
		importFile.parseData(data);
		
		if (this.importFiles.size() == 0) {
			MypocketFiles items = createFiles(importFile, true);
			this.importFiles.add(items);
		} else {
			MypocketFiles items = this.importFiles.get(this.importFiles.size() - 1);
			if (items.getShotDate().equals(importFile.getShotDate()) && items.canAdd()) {
				items.addFile(importFile);
			} else if (items.getShotDate().equals(importFile.getShotDate()) == false) {
				items = createFiles(importFile, true);
				this.importFiles.add(items);
			} else if (items.canAdd() == false) {
				items = createFiles(importFile, false);
				this.importFiles.add(items);
			}
		}
	}
	
	private MypocketFiles createFiles(MypocketFile importFile, boolean showTitle) {
		MypocketFiles items = new MypocketFiles();
		items.addFile(importFile);
		// showTitle marks the first row of a date, so a date heading shows once even when its
		// photos span several rows.
		items.setShowTitle(showTitle);
		
		return items;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CROP) {
			if (resultCode == Activity.RESULT_OK) {
				if (isFiresCrop == false) {
					isFiresCrop = true;
				
					// A missing or empty crop file means the crop produced nothing; temp files are
					// removed, the flow is reset and an error is shown.
					File file = new File(activity.getExternalCacheDir().getAbsolutePath() + "/" + MYPOCKET_CROP_FILE);
					if (file.exists() == false || file.length() <= 0) {
						cleanUpTempFiles();
						
						this.selectedFile = null;
						this.isProgress = false;
						this.isFiresCrop = false;
						Toast.makeText(activity, activity.getString(R.string.mypocket_import_trimming_error), Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Scaled with the same 1000 value that crop passes as outputSize.
					Bitmap resizedBitmap = ImageUtils.optimizeImageForLibrary(activity, activity.getExternalCacheDir().getAbsolutePath() + "/" + MYPOCKET_CROP_FILE , 1000);
					
					// Cache files are removed before the scaled copy is saved elsewhere; only that
					// copy's path goes to startPost.
					cleanUpTempFiles();
					
					String filePath = FileUtils.saveJpegToSdCard(resizedBitmap, null);
					resizedBitmap.recycle();
					
					startPost(filePath);
				}
			} else {
				// Crop cancelled or failed: temp files are removed and another photo may be
				// tapped.
				cleanUpTempFiles();
				
				this.selectedFile = null;
				this.isProgress = false;
				this.isFiresCrop = false;
			}
		} else if (requestCode == REQUEST_POST) {
			if (resultCode == Activity.RESULT_OK) {
				// A posted photo adds one to its day's count so the row updates without reloading;
				// null means the day had no entries yet.
				Integer cnt = this.kiddyEntryCnt.get(this.selectedFile.getShotDate());
				if (cnt == null)
					cnt = 1;
				else
					cnt++;
				this.kiddyEntryCnt.put(this.selectedFile.getShotDate(), cnt);
				
				this.adapter.notifyDataSetChanged();
				this.imageList.invalidate();
			}
			
			// The flow ends here whatever the post result was.
			this.selectedFile = null;
			this.isProgress = false;
			this.isFiresCrop = false;
		}
	}
	
	/**
	 * Deletes every file in the external cache whose name ends with either temp name, including
	 * timestamped temp files. Each file's MediaStore row, found by matching DATA to its path, is
	 * deleted first, since crop registers the temp file there.
	 */
	private void cleanUpTempFiles() {
		ContentResolver contentResolver = activity.getContentResolver();
		
		File dir = new File(activity.getExternalCacheDir().getPath());
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile()) {
				if (file.getPath().endsWith(MYPOCKET_TEMP_FILE) || file.getPath().endsWith(MYPOCKET_CROP_FILE)) {
					String filePath = file.getAbsolutePath();
					
					// MediaStore から削除
					Cursor cursor = contentResolver.query(
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[]{ MediaStore.Images.ImageColumns._ID },
							MediaStore.Images.ImageColumns.DATA + "=? ",
							new String[]{ filePath }, null);
					Uri uri = null;
					// Only the first matching MediaStore row is deleted.
					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor
								.getColumnIndex(MediaStore.MediaColumns._ID));
						uri = Uri.withAppendedPath(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								Integer.toString(id));
					}
					if (cursor != null) {
						cursor.close();
					}
					if (uri != null) {
						contentResolver.delete(uri, null, null);
					}
					
					file.delete();
				}
			}
		}
	}

	/**
	 * The photo whose download needed the login is given up, so photos may be tapped again.
	 */
	@Override
	protected void cancelAutoLogin() {
		this.selectedFile = null;
		this.isProgress = false;
	}

	/**
	 * Downloads the original photo with the API headers via GET; the false arguments skip AQuery's
	 * memory and file caches and the target width 0 keeps full size.
	 */
	private void loadImage() {
		showProgressDialog();
		
		BitmapAjaxCallback callback = new BitmapAjaxCallback() {
			@Override
			public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				// A null status is treated like a 200 and the bitmap goes to crop.
				if (status == null || status.getCode() == 200) {
					dismissProgressDialog();
					
					crop(bm);
				} else if (status.getError() != null && status.getError().contains("MPRS1274E")) {
					// 再ログイン
					autoLogin(new MypocketCommandBaseCallback() {
						@Override
						protected void successProcess(MypocketCommandResponse response) {
						}
						@Override
						protected void errorProcess(MypocketCommandResponse response) {
						}
						@Override
						protected void retryCommand() {
							loadImage();
						}
					});
				} else {
					// Any other error resets the flow and shows the error text, or the status
					// message when there is none.
					isProgress = false;
					selectedFile = null;
					
					dismissProgressDialog();
					
					if (status.getError() != null) {
						Toast.makeText(activity, status.getError(), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, status.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		
		Map<String, String> header = MypocketUtils.getMypocketAPIHeaderParameter();
		for (Map.Entry<String, String> entry : header.entrySet()) {
			callback.header(entry.getKey(), entry.getValue());
		}
		callback.method(AQuery.METHOD_GET);
		
		if (tempImage == null) {
			tempImage = new ImageView(activity);
		}
		AQuery aq = new AQuery(tempImage);
		aq.image(selectedFile.getOriginalURL(), false, false, 0, 0, callback);
	}

	private void crop(Bitmap bm) {
		// 回転補正
		Bitmap rotateBmp = bm;
		// Rotates by the photo's clockwise angle so the crop receives an upright image.
		if (selectedFile.getClockwiseRotateAngle() != 0) {
			Matrix mat = new Matrix();
			mat.postRotate(selectedFile.getClockwiseRotateAngle()); // 時計回りに回転
			rotateBmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
		}
		
		// TODO Should this be JPEG always?
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		rotateBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] bitmapByte = baos.toByteArray();
		
		// 一時ファイル作成
		File tempFile = new File(activity.getExternalCacheDir(), "_" + (new Date()).getTime() + "_" + MYPOCKET_TEMP_FILE);
		String filePath = activity.getExternalCacheDir() + "/" + MYPOCKET_CROP_FILE;
		
		// 一時ファイルは自動では削除させないようにする
		String newFilePath = "";
		BufferedOutputStream os = null;
		try {
			tempFile.createNewFile();
			newFilePath = tempFile.getAbsolutePath();
			os = new BufferedOutputStream(new FileOutputStream(tempFile));
			os.write(bitmapByte);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				baos.close();
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}
		// Registers the temp file in MediaStore to get the content Uri and MIME type the crop
		// request needs.
		Uri imageUri = FileUtils.saveToMediaStore(activity, tempFile.getAbsolutePath(), null);
		final int outputSize = 1000;
		ContentResolver cr = activity.getContentResolver();
		String mimeType = cr.getType(imageUri);
		
		// When the crop request returns false, the image is scaled and posted directly without
		// cropping.
		boolean isSuccess = IntentUtils.crop(this, REQUEST_CROP, imageUri, outputSize, filePath, mimeType);
		if (isSuccess == false) {
			// If the temp path no longer exists, the file's path is resolved from its MediaStore
			// Uri.
			if((new File(newFilePath)).exists() == false) {
				newFilePath = FileUtils.getRealPath(activity, imageUri);
			}
			Bitmap resizedBitmap = ImageUtils.optimizeImageForLibrary(activity, newFilePath, 1000);
			String fp = FileUtils.saveJpegToSdCard(resizedBitmap, null);
			resizedBitmap.recycle();
			startPost(fp);
		}
	}
	
	/**
	 * Passes the shot date, file path, title and comment to the post screen; an unparseable shot
	 * date is passed as a null Calendar.
	 */
	private void startPost(String filePath) {
		SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
		formatter.applyPattern("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(formatter.parse(this.selectedFile.getShotDate()));
		} catch (ParseException e) {
			cal = null;
		}
		String title = this.selectedFile.getFileName();
		// Strips the extension, e.g. "IMG_0001.jpg" becomes "IMG_0001"; names whose only dot is at
		// index 0 stay whole.
		int pos = title.lastIndexOf(".");
		if (pos > 0) {
			title = title.substring(0, pos);
		}
		// The result returns to onActivityResult as REQUEST_POST.
		PostActivity.startForResult(this, REQUEST_POST, cal, filePath, title, this.selectedFile.getComment());
	}
}
