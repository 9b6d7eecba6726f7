/*
 * Shows a swipeable gallery of entries starting at the position passed in the launch intent. The
 * entry list is not passed in the intent; it is read from the app-private file "entries.dat",
 * where it is expected to be a serialized ArrayList of Entry. The list and start position are
 * handed to a GalleryPagerFragment placed in the layout container.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.ui.fragment.GalleryPagerFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.NoTitle;

@EActivity(R.layout.activity_gallery)
@NoTitle
public class GalleryActivity extends BaseActivity {
	private static final String TAG = GalleryActivity.class.getCanonicalName();
	
	@Extra("position") protected int position;
	protected ArrayList<Entry> entries;
	
	/**
	 * Targets the AndroidAnnotations-generated GalleryActivity_ so that the "position" extra is
	 * injected into the field.
	 */
	public static void start(Context context, int position) {
		Intent intent = new Intent(context, GalleryActivity_.class);
		intent.putExtra("position", position);
		context.startActivity(intent);
	}
	
	@AfterViews
	protected void afterViews() {
		// Both streams are closed by try-with-resources. If opening, reading or class lookup
		// fails, the error is only logged and entries keeps its prior value, which is null on
		// first creation.
		try (FileInputStream fis = openFileInput("entries.dat");
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			entries = (ArrayList<Entry>)ois.readObject();
		}
		catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		catch (ClassNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		Fragment fragment = GalleryPagerFragment.getInstance(entries, position);
		UiUtils.showFragment(this, R.id.gallery_fragment_container, fragment, "gallery", false);
	}

}
