/*
 * Opens a web screen that loads the URL handed to start.
 */
package com.valbelia.sp.activity.web;

import android.app.Activity;
import android.content.Intent;

/**
 * 指定URLを表示する画面
 */
public class DefaultWebActivity extends AbstractBaseWebActivity {

    public static void start(final Activity activity, final String url) {
        Intent intent = new Intent(activity, DefaultWebActivity.class);
        intent.putExtra(ARG_URL, url);
        activity.startActivity(intent);
    }

    @Override
    void onInitialLoad() {
        // After recreation restoreState has already brought back the page and its history, so
        // loading mUrl again would add a duplicate entry.
        if (!mRestored) {
            load(mUrl, false);
        }
    }
}
