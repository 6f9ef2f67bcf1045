/*
 * Stores three screen-control flags in the private "npf_preferences" file, each false until set:
 * whether the app finished, whether the tutorial was seen, and whether a forced reload is pending.
 * Setters commit synchronously.
 */
package com.valbelia.sp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリの画面制御に使う設定値
 */
public final class PreferenceHelper {
    private static final String PREF_NAME = "npf_preferences";
    private static final String KEY_APP_FINISHED = "app_finished";
    private static final String KEY_TUTORIAL_VIEWED = "tutorial_viewed";
    private static final String KEY_REQUIRED_FORCE_RELOAD = "required_force_reload";

    private PreferenceHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getAppFinishedFlag(Context context) {
        return prefs(context).getBoolean(KEY_APP_FINISHED, false);
    }

    public static boolean getTutorialViewed(Context context) {
        return prefs(context).getBoolean(KEY_TUTORIAL_VIEWED, false);
    }

    public static void setTutorialViewed(Context context, boolean viewed) {
        prefs(context).edit().putBoolean(KEY_TUTORIAL_VIEWED, viewed).commit();
    }

    /**
     * Once set to true, this stays true across launches until setRequiredForceReload(false) is
     * called.
     */
    public static boolean getRequiredForceReload(Context context) {
        return prefs(context).getBoolean(KEY_REQUIRED_FORCE_RELOAD, false);
    }

    public static void setRequiredForceReload(Context context, boolean required) {
        prefs(context).edit().putBoolean(KEY_REQUIRED_FORCE_RELOAD, required).commit();
    }
}
