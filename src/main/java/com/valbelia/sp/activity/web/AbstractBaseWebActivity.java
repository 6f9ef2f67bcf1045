/*
 * Base for screens that show one URL in a CustomWebView with a header back button and a progress
 * overlay. onCreate wires a WebViewClient that forwards link, start and finish events to
 * overridable methods, then calls hooks in a fixed order: onCreateWebviewAfter, restore of saved
 * WebView state, onInitialLoad. The screen starts in portrait and each page start decides rotation
 * again through isMoviePage. Back walks the WebView history before closing the screen.
 */
package com.valbelia.sp.activity.web;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valbelia.sp.R;
import com.valbelia.sp.activity.AbstractBaseActivity;

/**
 * WebView で1ページを表示する画面の基底クラス
 */
public abstract class AbstractBaseWebActivity extends AbstractBaseActivity {
    public static final String ARG_URL = "ARG_URL";

    protected CustomWebView mWebView;
    /** 表示するURL (Intent の ARG_URL) */
    protected String mUrl;
    /** 保存された状態から再生成された場合は true */
    protected boolean mRestored;
    protected View mProgressOverlay;

    /**
     * Set when the current page's main document failed; reset at each page start and handed to
     * onPageFinished.
     */
    private boolean mPageError;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mRestored = savedInstanceState != null;
        mUrl = getIntent().getStringExtra(ARG_URL);
        mProgressOverlay = findViewById(R.id.progress_overlay);
        mWebView = findViewById(R.id.web_view);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                return AbstractBaseWebActivity.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                mPageError = false;
                AbstractBaseWebActivity.this.onPageStarted(url);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                AbstractBaseWebActivity.this.onPageFinished(mPageError, url);
            }

            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                // Errors from sub-resources such as images are ignored; only the main document
                // marks the page as failed.
                if (request.isForMainFrame()) {
                    mPageError = true;
                }
            }
        });

        final View backButton = findViewById(R.id.header_back_button);
        backButton.setVisibility(isLeftMenuEnable() ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(v -> {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        });

        // The hooks run after the client is set, and restoreState precedes onInitialLoad so a
        // subclass can check mRestored and skip a fresh load.
        onCreateWebviewAfter();
        if (mRestored) {
            mWebView.restoreState(savedInstanceState);
        }
        onInitialLoad();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the WebView history here is what lets restoreState in onCreate bring it back
        // after recreation.
        mWebView.saveState(outState);
    }

    /** 初期画面の読み込み */
    abstract void onInitialLoad();

    /** WebView が作成された後に呼ばれます */
    void onCreateWebviewAfter() {
    }

    /**
     * @return 端末の向きに合わせて回転してよいページなら true。それ以外は縦固定。
     */
    boolean isMoviePage(final Uri uri) {
        return false;
    }

    /**
     * @return true で WebView による読み込みを止めます
     */
    protected boolean shouldOverrideUrlLoading(final WebView webview, final String url) {
        return false;
    }

    protected void onPageStarted(final String url) {
        // Example: isMoviePage true lets the sensor rotate the screen; any other page puts it back
        // to portrait.
        setRequestedOrientation(isMoviePage(Uri.parse(url))
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mProgressOverlay.setVisibility(View.VISIBLE);
    }

    protected void onPageFinished(final boolean isError, final String url) {
        mProgressOverlay.setVisibility(View.GONE);
    }

    /**
     * @param clearHistory true なら、それまでの履歴を消します
     */
    protected void load(final String url, final boolean clearHistory) {
        if (clearHistory) {
            // Clearing before loading keeps Back from returning to pages shown before this load.
            mWebView.clearHistory();
        }
        mWebView.loadUrl(url);
    }

    /**
     * @return ヘッダーの左の戻るボタンを表示するなら true
     */
    protected boolean isLeftMenuEnable() {
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }
}
