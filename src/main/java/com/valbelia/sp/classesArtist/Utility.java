/*
 * Keeps the app's own launch and push state in the private "widgetta" preferences file: the
 * first-launch flag, the last whitelist sync time, and the push id, URL, on and vibration flags
 * and notification id. Every accessor reaches the file through prefs. Every save uses commit,
 * which writes to disk before returning and blocks the calling thread until then. The defaults
 * decide behaviour on a fresh install: new install and both push flags read true, the sync time
 * reads as the epoch and the notification id as 0.
 */
package com.valbelia.sp.classesArtist;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * 端末に保存するアプリの状態 (初回起動、ホワイトリスト更新日時、プッシュ設定)
 */
public class Utility {
    private static final String PREF_NAME = "widgetta";
    private static final String KEY_NEW_INSTALL = "new_install";
    private static final String KEY_WHITELIST_UPDATE = "whitelist_update";
    private static final String KEY_PUSH_ID = "push_id";
    private static final String KEY_PUSH_URL = "push_url";
    private static final String KEY_PUSH_FLAG = "push_flag";
    private static final String KEY_PUSH_VIBRATION_FLAG = "push_vibration_flag";
    private static final String KEY_PUSH_NOTIFICATION_ID = "push_notification_id";

    /**
     * Android caches a SharedPreferences object per file name within a process, so looking it up
     * on each call does not reread the file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** True until the first launch has moved on from the splash screen. */
    public static boolean getNewInstall(Context context) {
        return prefs(context).getBoolean(KEY_NEW_INSTALL, true);
    }

    public static void saveNewInstall(Context context, boolean newInstall) {
        prefs(context).edit().putBoolean(KEY_NEW_INSTALL, newInstall).commit();
    }

    /** The time of the last whitelist sync; the epoch when there was none. */
    public static Date getWhiteListUpdate(Context context) {
        // The time is stored as milliseconds, so with nothing saved this returns the epoch, and
        // any server date after 1970 compares as later.
        return new Date(prefs(context).getLong(KEY_WHITELIST_UPDATE, 0));
    }

    public static void saveWhiteListUpdate(Context context, Date date) {
        // Only getTime() is stored; a null date throws NullPointerException before anything is
        // written.
        prefs(context).edit().putLong(KEY_WHITELIST_UPDATE, date.getTime()).commit();
    }

    public static void savePushId(Context context, int pushId) {
        prefs(context).edit().putInt(KEY_PUSH_ID, pushId).commit();
    }

    public static void savePushUrl(Context context, String url) {
        prefs(context).edit().putString(KEY_PUSH_URL, url).commit();
    }

    public static boolean getPushFlag(Context context) {
        return prefs(context).getBoolean(KEY_PUSH_FLAG, true);
    }

    public static void savePushFlag(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_PUSH_FLAG, flag).commit();
    }

    public static boolean getPushVibrationFlag(Context context) {
        return prefs(context).getBoolean(KEY_PUSH_VIBRATION_FLAG, true);
    }

    public static void savePushVibrationFlag(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_PUSH_VIBRATION_FLAG, flag).commit();
    }

    public static int loadPushNotificationID(Context context) {
        // Returns 0 until an id has been saved.
        return prefs(context).getInt(KEY_PUSH_NOTIFICATION_ID, 0);
    }

    public static void savePushNotificationID(Context context, int id) {
        prefs(context).edit().putInt(KEY_PUSH_NOTIFICATION_ID, id).commit();
    }
}
