/*
 * Reuses the pocket web view screen for signup and adds one navigation rule. When a page navigates
 * to a fixed URL prefix, it opens the login screen and closes itself instead of loading the page.
 */
package me.compath.kiddy.apps.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import me.compath.kiddy.R;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_mypocket_signup_webview)
public class MypocketSignupWebViewActivity extends MypocketWebViewActivity {

    @SuppressWarnings("unused")
    private static final String TAG = MypocketSignupWebViewActivity.class.getCanonicalName();

    public static void start(Context context, String url, String title){
        Intent i = new Intent(context, MypocketSignupWebViewActivity_.class);
        // The "url" and "title" keys must match the @Extra names in the parent class, which
        // injects them.
        i.putExtra("url", url);
        i.putExtra("title", title);
        context.startActivity(i);
    }

    @Override
    protected boolean shouldOverrideUrlLoadingExtra(WebView view, String url) {
        // Returning true stops the WebView from loading this URL; every other URL falls through to
        // the parent hook, which lets it load.
        if(url.startsWith("https://cocoa.ntt.com/cca_pc/UA313")){
            MypocketLoginActivity.start(this);
            finish();
            return true;
        }
        return super.shouldOverrideUrlLoadingExtra(view, url);
    }
}
