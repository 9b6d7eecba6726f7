/*
 * Shows a web page given by the "url" and "title" extras, with back, forward and reload controls.
 * onCreate sets the title and builds the progress dialog; afterViews then installs the clients and
 * settings and loads the URL through update(). The WebViewClient shows the dialog when a page
 * starts, and the dialog is dismissed at half progress or when the page finishes; page finish also
 * refreshes the history buttons. Subclasses change navigation by overriding
 * shouldOverrideUrlLoadingExtra.
 */
package me.compath.kiddy.apps.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.util.UiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_mypocket_webview)
public class MypocketWebViewActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = MypocketWebViewActivity.class.getCanonicalName();

    @Extra("url")
    protected String url;
    @Extra("title")
    protected String title;

    @ViewById(R.id.web_webview)
    protected WebView webview;
    @ViewById(R.id.mypocket_button_history_back)
    protected ImageButton historyBack;
    @ViewById(R.id.mypocket_button_history_forward)
    protected ImageButton historyForward;
    /**
     * Created in onCreate, whose body runs before afterViews installs the page callbacks, so those
     * callbacks find it already set.
     */
    private ProgressDialog progress;

    public static void start(Context context, String url, String title){
        Intent i = new Intent(context, MypocketWebViewActivity_.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are injected by the generated subclass before this body runs, so title
        // already holds the passed value here.
        setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progress = UiUtils.createProgressDialog(this, R.string.progress_message_load);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    public void afterViews(){
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progress.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The buttons are refreshed after each page load, when the WebView history has
                // just changed.
                historyBack.setEnabled(webview.canGoBack());
                historyForward.setEnabled(webview.canGoForward());
                progress.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideUrlLoadingExtra(view, url);
            }
        });
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 50 percent the dialog is hidden before the page is fully done; the later
                // dismiss in onPageFinished then has no effect.
                if (newProgress >= 50){
                    progress.dismiss();
                }
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport lays pages out at full width, scaled down to
        // fit the screen.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        // Both buttons stay disabled until the first page finish sets them from the WebView
        // history.
        historyBack.setEnabled(false);
        historyForward.setEnabled(false);
        update();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is created with only a title and no id, so onOptionsItemSelected recognises it
        // by the text "Reload". Changing one string without the other stops reload from working.
        MenuItem actionItem = menu.add("Reload");
        actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        actionItem.setIcon(R.drawable.diary_btn_reload);
        return true;
    }

    @UiThread
    protected void update(){
        webview.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and leaves the activity only when no earlier page
        // remains.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for home and Reload even though both are acted on; only other items
        // report the superclass's result.
        boolean handled = false;
        if(item.getItemId() == android.R.id.home){
            finish();
        } else if("Reload".equals(item.getTitle())){
            reload();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Called for every navigation the WebViewClient sees. Returning false lets the WebView load
     * the URL itself; a subclass returns true when it has handled it.
     */
    protected boolean shouldOverrideUrlLoadingExtra(WebView view, String url){
        return false;
    }

    private void reload(){
        webview.reload();
    }

    @Click(R.id.mypocket_button_history_back)
    protected void goBack(){
        // The check makes a click do nothing when there is no history.
        if(webview.canGoBack()){
            webview.goBack();
        }
    }

    @Click(R.id.mypocket_button_history_forward)
    protected void goForward(){
        if(webview.canGoForward()){
            webview.goForward();
        }
    }
}
