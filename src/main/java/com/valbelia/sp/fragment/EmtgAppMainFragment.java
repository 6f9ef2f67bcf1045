/*
 * The main tab's web screen, built on EmtgWebViewFragment. It names its default page resource,
 * passes the free-login app scheme to a listener, and sends push URLs, new intents and back
 * presses to the WebView it inherits. newInstance puts the push URL in the arguments under
 * ArgumentKeys.URI. The login listener must be set before the login scheme arrives; without it the
 * scheme returns false like any other host.
 */
package com.valbelia.sp.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valbelia.sp.AppConfig;
import com.valbelia.sp.R;
import com.valbelia.sp.activity.EmtgWebViewFragment;

/**
 * メインタブ (タブ0) 画面
 */
public class EmtgAppMainFragment extends EmtgWebViewFragment {

    public interface OnLoginListener {
        void onLogin();
    }

    private OnLoginListener mOnLoginListener;

    /**
     * @param pushUrl 最初に表示するプッシュ通知のURL。空なら初期表示ページ。
     */
    public static EmtgAppMainFragment newInstance(final String pushUrl) {
        final Bundle args = new Bundle();
        args.putString(ArgumentKeys.URI.key, pushUrl);
        final EmtgAppMainFragment fragment = new EmtgAppMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnLoginListener(final OnLoginListener listener) {
        mOnLoginListener = listener;
    }

    @Override
    protected int getDefaultPageUrlStringResId() {
        return R.string.tab_act_main_tab_url;
    }

    /** ログインのスキームはリスナーへ */
    @Override
    protected boolean onAppSchemeUrl(final Uri uri) {
        // Only the host part of the scheme URL is compared.
        if (AppConfig.QUERY_OPEN_FREE_LOGIN.equals(uri.getHost()) && mOnLoginListener != null) {
            mOnLoginListener.onLogin();
            return true;
        }
        return false;
    }

    /** プッシュ通知のページを表示します */
    public void receivedPush(final String url, final boolean bootNotification, final int pushId) {
        onLoadWebView(url);
    }

    /** url を、空なら初期表示ページを読み込みます */
    public void loadPages(final String url) {
        loadUrlOrDefaultPage(url);
    }

    public void onNewIntent(final Intent intent) {
        if (mWebView != null) {
            // A new intent only leaves fullscreen video; the page itself is neither reloaded nor
            // replaced here.
            mWebView.exitFullscreen();
        }
    }

    /** 全画面の動画を終了、なければページを戻る、戻れなければ終了 */
    public void onBackPressed() {
        // The order matters: a fullscreen video is closed first, then history is walked back, and
        // the activity finishes only when neither applies or there is no WebView.
        if (mWebView != null && mWebView.isVideoFullscreen()) {
            mWebView.exitFullscreen();
        } else if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            requireActivity().finish();
        }
    }
}
