/*
 * Opens a pager of entries at a given position. The entry list is not passed in the intent.
 * Instead it is read back from the private file entries.dat by Java object deserialization, so
 * that file must have been written before start() is called.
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
import me.compath.kiddy.apps.ui.fragment.EntryPagerFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.activity_entry)
public class EntryActivity extends BaseActivity {

    private static final String TAG = EntryActivity.class.getCanonicalName();

    @Extra("position")
    protected int position;

    /**
     * Filled in afterViews from the serialized file, not from an extra.
     */
    protected ArrayList<Entry> entries;

    public static void start(Context context, int position) {
        Intent intent = new Intent(context, EntryActivity_.class);
        intent.putExtra("position", position);
        context.startActivity(intent);
        Log.d(TAG, "---------------------debug start");
    }

    @AfterViews
    protected void afterViews() {
        Log.d(TAG, "---------------------debug afterViews");
        // Try-with-resources closes both the object stream and the file stream, even when reading
        // fails.
        try (FileInputStream fis = openFileInput("entries.dat");
                ObjectInputStream ois = new ObjectInputStream(fis)) {
            entries = (ArrayList<Entry>) ois.readObject();
        } catch (IOException e) {
            // When reading fails, the error is only logged and entries stays null, and that null
            // is passed to the pager fragment below.
            Log.e(TAG, e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        Fragment fragment = EntryPagerFragment.getInstance(entries, position);
        UiUtils.showFragment(this, R.id.entry_fragment_container, fragment, "entry", false);
    }

}
