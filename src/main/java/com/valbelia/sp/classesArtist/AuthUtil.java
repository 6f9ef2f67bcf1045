package com.valbelia.sp.classesArtist;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * 端末の識別子: インストールごとに一度だけ作る UID と、端末の ANDROID_ID (AID)
 */
public class AuthUtil {
    private static final String PREF_NAME = "auth";
    private static final String KEY_UID = "uid";

    private final Context mContext;

    public AuthUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** The install id, made on the first call and kept from then on. */
    public synchronized String getmUID() {
        String uid = prefs(mContext).getString(KEY_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs(mContext).edit().putString(KEY_UID, uid).commit();
        }
        return uid;
    }

    public String getmAID() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** True once the install id exists. */
    public static boolean isGeneratedApiKey(Context context) {
        return prefs(context).contains(KEY_UID);
    }
}
