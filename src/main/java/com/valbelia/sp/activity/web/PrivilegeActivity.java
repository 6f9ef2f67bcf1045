/*
 * Shows a privilege web page in a modal screen and reports how long its first page took to load.
 * start builds the intent from a URL and content ID. onPageStarted and onPageFinished share
 * mLoadStartedTime to time the load of mUrl only. onInitialLoad loads mUrl only on a fresh start,
 * not after a restore.
 */
package com.valbelia.sp.activity.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.valbelia.sp.activity.AbstractBaseActivity;
import com.valbelia.sp.util.Analytics;

import java.util.List;

/**
 * プリビレッジ画面
 */
public class PrivilegeActivity extends AbstractBaseWebActivity {

    /** ロード開始時間(アナリティクス計測用) */
    private long mLoadStartedTime;

    /**
     * プリビレッジ画面へ遷移します
     * @param activity このアクティビティから呼び出し
     * @param url 表示するURL
     * @param cId コンテンツID
     */
    public static void start(final AbstractBaseActivity activity, final String url, final String cId) {
        // Returns without navigating when the activity is null or either string is null or empty,
        // so no screen opens for incomplete input.
        if (activity == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(cId)) {
            return;
        }
        Intent intent = new Intent(activity, PrivilegeActivity.class);
        intent.putExtra("ARG_URL", url);
        intent.putExtra("ARG_CID", cId);
        activity.startActivity(intent, AbstractBaseActivity.ActivityMode.MODAL);
    }

    /**
     * アクティビティのWebViewオブジェクトが作成された時のコールバック
     */
    @Override
    void onCreateWebviewAfter() {
        // The hardware layer call is limited to API 11 and later, the level where setLayerType
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * 指定Uriが動画対象かどうかの判定を行います
     */
    @Override
    boolean isMoviePage(Uri uri) {
        // Only the first path segment is checked: "/movie/12" gives true, "/news/movie" gives
        // false, and "/" has no segments and gives false.
        List<String> paths = uri.getPathSegments();
        if (paths != null && paths.size() > 0) {
            String path = paths.get(0);
            if (path != null && (path.equals("message") || path.equals("movie"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * アクティビティ開始した場合のコールバック
     */
    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreen(this, Analytics.Screen.TICKET_PRIVILEGE);
    }

    /**
     * ページのロード開始時のコールバック
     * @param url ロード開始したページのURL
     */
    @Override
    protected void onPageStarted(final String url) {
        super.onPageStarted(url);
        // Only the main URL starts the timer, so loads of other pages never affect the
        // measurement.
        if (url.equals(mUrl)) {
            mLoadStartedTime = System.currentTimeMillis();
        }
    }

    /**
     * ページのロード完了時のコールバック
     * @param isError エラーが発生した場合はtrue
     * @param url ロード完了したページのURL
     */
    @Override
    protected void onPageFinished(final boolean isError, final String url) {
        super.onPageFinished(isError, url);
        if (!isError) {
            // A zero start time means there is no measurement pending. Resetting it to 0
            // afterwards makes each start send at most one timing, even if the same URL finishes
            // again.
            if (url.equals(mUrl) && mLoadStartedTime != 0) {
                Analytics.sendTiming(PrivilegeActivity.this, Analytics.Timing.PRIVILEGE, System.currentTimeMillis() - mLoadStartedTime);
                mLoadStartedTime = 0;
            }
        }
    }

    @Override
    void onInitialLoad() {
        // After a restore the page is not reloaded here, and an empty mUrl leaves the WebView
        // blank.
        if (!mRestored && !TextUtils.isEmpty(mUrl)) {
            load(mUrl, false);
        }
    }

    @Override
    protected boolean isFinishAnimation() {
        return true;
    }
}
