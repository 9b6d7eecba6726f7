/*
 * Static Android UI helpers with no shared state beyond a log tag: untitled dialogs built around a
 * view (a local drawable or an image loaded from a URL), a non-cancelable spinner dialog, fragment
 * replacement, count badges, typed reads from saved instance state with defaults, keyboard hiding,
 * a date-picker dialog and a version-aware background setter. Both image-dialog builders create a
 * stretched ImageView and hand it to createDialog, which wraps any view in a title-less dialog
 * that closes on an outside tap. The date picker reports the user's choice through the
 * DateSetHandler callback rather than a return value.
 */
package me.compath.kiddy.apps.util;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import me.compath.kiddy.R;

public class UiUtils {
	private static final String TAG = UiUtils.class
			.getCanonicalName();

	/**
	 * Returns the dialog unshown; the caller must call show(), and onDismissListener runs on any
	 * dismissal, including a tap outside.
	 */
	public static Dialog createImageDialog(Context context, int resId,
			OnDismissListener onDismissListener) {
		ImageView v = new ImageView(context);
		v.setScaleType(ScaleType.FIT_XY);
		v.setAdjustViewBounds(true);
		v.setImageResource(resId);

		return createDialog(context, v, onDismissListener);
	}

	public static Dialog createImageDialog(Context context, String url,
			OnDismissListener onDismissListener) {
		ImageView v = new ImageView(context);
		v.setScaleType(ScaleType.FIT_XY);
		v.setAdjustViewBounds(true);

		// The callback is passed through AjaxUtils.prepareCallback before use, and the loaded
		// bitmap goes into v.
		BitmapAjaxCallback callback = new BitmapAjaxCallback();
		callback = AjaxUtils.prepareCallback(callback);

		// With AQuery's image arguments, memory cache is off, file cache is on, target width 0
		// means no downsampling and fallback 0 means no placeholder; the load is asynchronous, so
		// the dialog can appear before the image.
		new AQuery(v).image(url, false, true, 0, 0, callback);

		return createDialog(context, v, onDismissListener);
	}

	public static Dialog createDialog(Context context, View content,
			OnDismissListener onDismissListener) {
		content.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Dialog dialog = new Dialog(context);
		// requestFeature must come before setContentView on the next lines, because the platform
		// throws once content has been added to the window.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(content);
		dialog.setOnDismissListener(onDismissListener);

		return dialog;
	}

	public static ProgressDialog createProgressDialog(Context context, int msg) {
		return createProgressDialog(context, context.getString(msg));
	}

	/**
	 * Returns the dialog unshown; because it is non-cancelable, the back key does not close it, so
	 * the caller must dismiss it.
	 */
	private static ProgressDialog createProgressDialog(Context context,
			String msg) {
		ProgressDialog d = new ProgressDialog(context);
		d.setMessage(msg);
		d.setIndeterminate(false);
		d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		d.setCancelable(false);
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return d;
	}

	/**
	 * Replaces whatever fragment is in containerId. The tag lets the fragment be found later with
	 * findFragmentByTag. The commit runs asynchronously, so the returned fragment may not be
	 * attached yet.
	 */
	public static Fragment showFragment(FragmentActivity activity,
			int containerId, Fragment fragment, String tag, boolean addToBack) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		if (addToBack) {
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.replace(containerId, fragment, tag);
		// Allows committing after the activity has saved its state without throwing, at the cost
		// that the change may be lost if the activity is recreated.
		fragmentTransaction.commitAllowingStateLoss();

		return fragment;
	}

	/**
	 * Passing the previously returned badge back in updates that same badge instead of creating
	 * another on the view. The text is set even when hiding, so a count of 0 with show true
	 * displays "0".
	 */
	public static BadgeView showBadge(View view, BadgeView badge, int count,
			boolean show) {
		if (badge == null) {
			badge = new BadgeView(view.getContext(), view);
		}

		badge.setText(String.valueOf(count));

		if (show) {
			badge.show();
		} else {
			badge.hide();
		}

		return badge;
	}

	/**
	 * Each restore helper returns defaultVal when the bundle is null, as on first creation, or
	 * lacks the key. Otherwise it returns the stored value, which for object types may itself be
	 * null.
	 */
	public static boolean restoreStateBoolean(Bundle savedInstanceState,
			String key, boolean defaultVal) {
		boolean value = defaultVal;
		if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
			value = savedInstanceState.getBoolean(key);
		}
		return value;
	}

	public static int restoreStateInt(Bundle savedInstanceState, String key,
			int defaultVal) {
		int value = defaultVal;
		if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
			value = savedInstanceState.getInt(key);
		}
		return value;
	}

	public static String restoreStateString(Bundle savedInstanceState,
			String key, String defaultVal) {
		String value = defaultVal;
		if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
			value = savedInstanceState.getString(key);
		}
		return value;
	}

	public static <T extends Serializable> T restoreStateSerializable(
			Bundle savedInstanceState, String key, T defaultVal) {
		T value = defaultVal;
		if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
			value = (T) savedInstanceState.getSerializable(key);
		}
		return value;
	}

	public static <T extends Parcelable> T restoreStateParcelable(
			Bundle savedInstanceState, String key, T defaultVal) {
		T value = defaultVal;
		if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
			value = savedInstanceState.getParcelable(key);
		}
		return value;
	}

	public static <T extends Parcelable> ArrayList<T> restoreStateParcelableArrayList(
			Bundle savedInstanceState, String key, ArrayList<T> defaultVal) {
		ArrayList<T> value = defaultVal;
		if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
			value = savedInstanceState.getParcelableArrayList(key);
		}
		return value;
	}

	/**
	 * v must be attached to a window for its token to be valid; HIDE_NOT_ALWAYS leaves the
	 * keyboard up if it was shown with SHOW_FORCED.
	 */
	public static void hideKeyboard(Context context, View v) {
		InputMethodManager inputMgr = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputMgr.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Receives the picker itself when OK is pressed; read the date from it with getYear, getMonth
	 * (zero-based) and getDayOfMonth.
	 */
	public interface DateSetHandler {
		void onDateSet(DatePicker v);
	}

	public static void selectDate(Context context, Calendar c,
			final DateSetHandler handler) {
		// A calendar at epoch zero is treated like null, meaning unset, and replaced by the
		// current date.
		if (c == null || c.getTimeInMillis() == 0) {
			c = Calendar.getInstance();
		}

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		Builder builder = new Builder(context);

		final DatePicker dp = new DatePicker(context);

		// Hide the calendar view via reflection where the platform supports it
		try {
			// The call goes through reflection so that it still compiles and runs where the method
			// is absent; the resulting exception is only logged, and the picker keeps its default
			// look.
			dp.getClass().getMethod("setCalendarViewShown", boolean.class)
					.invoke(dp, false);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		builder.setView(dp);
		builder.setTitle(R.string.date_picker_title);
		builder.setPositiveButton(R.string.label_ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.onDateSet(dp);
			}
		});
		// With a null listener, Cancel just dismisses, and the handler is never called.
		builder.setNegativeButton(R.string.label_cancel, null);

		final AlertDialog alert = builder.create();
		alert.show();

		// Once the user changes the date, the listener overwrites the title. For example,
		// monthOfYear 0 and day 9 give the title year/1/9, because the month is shifted from
		// zero-based.
		dp.init(year, month, day, new OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				alert.setTitle(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	public static void setBackground(View v, Drawable d) {
		// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
		// deprecated setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackgroundDrawable(d);
		} else {
			v.setBackground(d);
		}
	}
}
