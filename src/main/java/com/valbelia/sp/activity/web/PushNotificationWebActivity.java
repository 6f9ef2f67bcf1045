/*
 * Opens the page for a tapped push notification as a modal web screen with the left menu disabled.
 * start launches it for a result with request code 258. Both start and finish pass 0 to
 * overridePendingTransition, so opening and closing show no transition animation.
 */
package com.valbelia.sp.activity.web;

import android.content.Intent;

import com.valbelia.sp.activity.AbstractBaseActivity;

/**
 * push通知をクリックした時のページ,左メニュー無し
 */
public class PushNotificationWebActivity extends DefaultWebActivity {


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * プッシュ通知のWeb画面へ遷移します
     * @param activity このアクティビティから呼び出し
     * @param url 表示するURL
     */
    public static void start(final AbstractBaseActivity activity, final String url) {
        // A null activity or a null or empty URL returns without launching anything.
        if (activity == null || url == null || url.isEmpty()) {
            return;
        }
        Intent intent = new Intent(activity, PushNotificationWebActivity.class);
        intent.putExtra("ARG_URL", url);
        activity.startActivityForResult(intent, AbstractBaseActivity.ActivityMode.MODAL, 258);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * 画面を終了します
     */
    @Override
    public void finish() {
        super.finish();
        // Must come after super.finish so that the close animation replaced is the one finish just
        // started.
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }

}
