/*
 * Applies the same settings to every instance, whether made in code or inflated from a layout:
 * both constructors run init, which turns on JavaScript and DOM storage and sets the app's user
 * agent.
 */
package com.valbelia.sp.activity.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valbelia.sp.NpfApplication;

/**
 * アプリ共通設定の WebView (JavaScript、DOM Storage、アプリの UserAgent)
 */
public class CustomWebView extends WebView {

    public CustomWebView(final Context context) {
        super(context);
        init();
    }

    public CustomWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The agent is read once, when the view is built; requests from this view carry the text
        // getUserAgent returned then.
        settings.setUserAgentString(NpfApplication.getUserAgent());
    }
}
