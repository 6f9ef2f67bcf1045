/*
 * Full-screen handling exists only after setVideoContainer installs a WebChromeClient; until then
 * the view acts like CustomWebView. mVideoView is the shared state: non-null while a video is
 * shown, it guards both show and hide so each runs once per full-screen session, and
 * isVideoFullscreen reads it.
 */
package com.valbelia.sp.activity.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * ページの動画を全画面で再生できる WebView。全画面の動画は与えられたコンテナに表示し、全画面の
 * 開始・終了をコールバックに伝えます。
 */
public class VideoEnabledWebView extends CustomWebView {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private ViewGroup mVideoContainer;
    private ToggledFullscreenCallback mCallback;
    private View mVideoView;
    private WebChromeClient.CustomViewCallback mVideoViewCallback;
    private WebChromeClient mChromeClient;

    public VideoEnabledWebView(final Context context) {
        super(context);
    }

    public VideoEnabledWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param videoContainer 全画面の動画を表示するコンテナ
     * @param callback       全画面の開始・終了の通知先
     */
    public void setVideoContainer(final ViewGroup videoContainer, final ToggledFullscreenCallback callback) {
        mVideoContainer = videoContainer;
        mCallback = callback;
        mChromeClient = new WebChromeClient() {
            @Override
            public void onShowCustomView(final View view, final CustomViewCallback customViewCallback) {
                // A second show request while a video is already up is refused at once by telling
                // the platform it is hidden.
                if (mVideoView != null) {
                    customViewCallback.onCustomViewHidden();
                    return;
                }
                mVideoView = view;
                mVideoViewCallback = customViewCallback;
                // MATCH_PARENT makes the video fill the container.
                mVideoContainer.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mVideoContainer.setVisibility(View.VISIBLE);
                if (mCallback != null) {
                    mCallback.toggledFullscreen(true);
                }
            }

            @Override
            public void onHideCustomView() {
                // Without a shown video there is nothing to remove, so a repeated hide is ignored.
                if (mVideoView == null) {
                    return;
                }
                mVideoContainer.removeView(mVideoView);
                mVideoContainer.setVisibility(View.GONE);
                mVideoView = null;
                // The platform's callback is told once and then dropped, so a later hide cannot
                // call it again.
                if (mVideoViewCallback != null) {
                    mVideoViewCallback.onCustomViewHidden();
                    mVideoViewCallback = null;
                }
                if (mCallback != null) {
                    mCallback.toggledFullscreen(false);
                }
            }
        };
        // This replaces any chrome client set before, and calling setVideoContainer again builds a
        // new one.
        setWebChromeClient(mChromeClient);
    }

    public boolean isVideoFullscreen() {
        return mVideoView != null;
    }

    /** 全画面の動画を終了します */
    public void exitFullscreen() {
        if (isVideoFullscreen()) {
            // Runs the same teardown as a hide started by the page.
            mChromeClient.onHideCustomView();
        }
    }
}
