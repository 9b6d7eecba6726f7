/*
 * Opened through start, which packs the url and title extras. onCreate sets the window title, and
 * afterViews then loads the url into the web view with JavaScript enabled. Back first steps
 * through the web view's history and leaves the screen only after that.
 */
package me.compath.kiddy.apps.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.compath.kiddy.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the page from the "url" extra under the "title" extra; links load in the same view.
 */
@EActivity(R.layout.activity_webview)
public class WebViewActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = WebViewActivity.class.getCanonicalName();

    @Extra("url")
    protected String url;
    @Extra("title")
    protected String title;

    @ViewById(R.id.web_webview)
    protected WebView webview;

    public static void start(Context context, String url, String title) {
        Intent i = new Intent(context, WebViewActivity_.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    protected void afterViews() {
        // Without a WebViewClient, tapped links would be handed off to another app instead of
        // loading here.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity only when the web view has no earlier page to return to.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
