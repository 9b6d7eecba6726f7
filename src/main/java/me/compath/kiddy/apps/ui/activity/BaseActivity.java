/*
 * Common base for the app's activities. It caches the application and wraps the base context with
 * Calligraphy for font handling. It clears the action bar's show-home flag and flushes Mixpanel on
 * destroy. Broadcast receivers registered through registerReceiver go to NotificationUtils and are
 * kept in a list, so they can all be unregistered together on resume and pause.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.util.NotificationUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.apache.commons.collections.CollectionUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {

    protected KiddyApplication application;

    /**
     * Created in onCreate, so registerReceiver must not be called before super.onCreate has run.
     */
    private List<BroadcastReceiver> receivers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (KiddyApplication)getApplication();
        receivers = new ArrayList<BroadcastReceiver>();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With a mask of DISPLAY_SHOW_HOME and a value of 0, only the show-home bit is cleared
            // and the other display flags are left as they were.
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Anything registered before this point is unregistered here, so subclasses that need
        // receivers while visible must register after calling super.onResume().
        releaseAllReceivers();
    }

    @Override
    protected void onPause() {
        // Receivers are released before the superclass pauses, so none stays registered while the
        // activity is in the background.
        releaseAllReceivers();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        MixpanelUtils.flush();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * レシーバーを登録する
     * @param receiver
     * @param action
     */
    protected void registerReceiver(BroadcastReceiver receiver, String action) {
        NotificationUtils.registerReceiver(receiver, action);
        receivers.add(receiver);
    }

    /**
     * リストに保持したすべてのレシーバーを解放する
     */
    protected void releaseAllReceivers() {
        if (CollectionUtils.isNotEmpty(receivers)) {
            for (BroadcastReceiver r : receivers) {
                NotificationUtils.unregisterReceiver(r);
            }
        }
        // Clearing the list after unregistering keeps a later release from unregistering the same
        // receivers a second time.
        receivers.clear();
    }

    public void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
}
