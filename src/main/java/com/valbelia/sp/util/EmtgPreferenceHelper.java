/*
 * Holds the install ids, app version and id, language code, push token, notification-permission
 * flag and server domain in one private "EmtgPreferences" file. The ticket SDK's helper writes its
 * project code into that same file. Every write commits, so the value is on disk before the call
 * returns. WidgettaConstants reads getNpfDomain once, when that class first loads, so a domain
 * saved later does not change URLs already built.
 */
package com.valbelia.sp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valbelia.sp.R;

/**
 * Settings shared with the ticket SDK (jp.soltara.tixpluslib reads the same file and keys), the
 * FCM token and the NPF domain that every server call goes to.
 */
public final class EmtgPreferenceHelper {
    private static final String PREF_NAME = "EmtgPreferences";
    /**
     * These key strings are what other readers of the file look up; renaming one hides the stored
     * value from them.
     */
    private static final String KEY_UID = "APP-UID";
    private static final String KEY_AID = "APP-AID";
    private static final String KEY_APP_VERSION = "emtg_KEY_APP_VERSION";
    private static final String KEY_APP_ID = "X-APP-ID";
    private static final String KEY_LANG_CODE = "emtg_key_lang_code";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_NOTIFICATION_PERMISSION_CHECKED = "notification_permission_checked";
    private static final String KEY_NPF_DOMAIN = "npf_domain";

    private EmtgPreferenceHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        // commit writes synchronously, and its boolean result is dropped.
        prefs(context).edit().putString(key, value).commit();
    }

    public static void saveEmtgUid(Context context, String uid) {
        putString(context, KEY_UID, uid);
    }

    public static void saveEmtgAid(Context context, String aid) {
        putString(context, KEY_AID, aid);
    }

    public static void saveAppVersion(Context context, String version) {
        putString(context, KEY_APP_VERSION, version);
    }

    public static void saveAppId(Context context, String appId) {
        putString(context, KEY_APP_ID, appId);
    }

    public static void saveLangCode(Context context, String langCode) {
        putString(context, KEY_LANG_CODE, langCode);
    }

    public static String getDeviceToken(Context context) {
        // Returns an empty string, not null, until a token has been saved.
        return prefs(context).getString(KEY_DEVICE_TOKEN, "");
    }

    public static void saveDeviceToken(Context context, String token) {
        putString(context, KEY_DEVICE_TOKEN, token);
    }

    /** True once the user has answered the POST_NOTIFICATIONS request. */
    public static boolean getNotificationPermissionChecked(Context context) {
        return prefs(context).getBoolean(KEY_NOTIFICATION_PERMISSION_CHECKED, false);
    }

    public static void saveNotificationPermissionChecked(Context context) {
        // Only ever sets true; nothing here sets the flag back to false.
        prefs(context).edit().putBoolean(KEY_NOTIFICATION_PERMISSION_CHECKED, true).commit();
    }

    /** The saved server domain, else R.string.npf_domain. */
    public static String getNpfDomain(Context context) {
        // The resource default is read on every call, so until a domain is saved the result always
        // follows R.string.npf_domain.
        return prefs(context).getString(KEY_NPF_DOMAIN, context.getString(R.string.npf_domain));
    }
}
