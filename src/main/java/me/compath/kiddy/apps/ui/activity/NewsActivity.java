/*
 * Hosts the news list by showing a NewsListFragment in its container on first creation.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.fragment.NewsListFragment;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_news)
public class NewsActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = NewsActivity.class.getCanonicalName();

    public static void start(Context context) {
        Intent i = new Intent(context, NewsActivity_.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding it only when there is no saved state avoids a second copy after rotation, because
        // the fragment manager restores the existing one.
        if (savedInstanceState == null) {
            UiUtils.showFragment(this, R.id.news_container, NewsListFragment.getInstance(), null, false);
        }
    }

}
