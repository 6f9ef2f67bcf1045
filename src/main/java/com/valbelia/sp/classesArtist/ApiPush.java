/*
 * Three push calls to the server, each posting one form value through ApiRequest.post and
 * returning true only when the server answers retcode "1". regist and boot run on the caller's
 * thread; setting moves the request to a worker thread and blocks until it ends.
 */
package com.valbelia.sp.classesArtist;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * プッシュ通知関連のAPI
 */
public class ApiPush {
    private static final String TAG = "ApiPush";

    /** FCMトークンを登録します */
    public static boolean regist(Context context, String token) {
        return ApiRequest.post(context, WidgettaConstants.PUSH_REGIST_URL, "token", token);
    }

    /** プッシュ通知から起動したことを通知します */
    public static boolean boot(Context context, int pushId) {
        return ApiRequest.post(context, WidgettaConstants.PUSH_BOOT_URL, "push_id", String.valueOf(pushId));
    }

    /**
     * プッシュ受信のON/OFFを設定します。UIスレッドから呼ばれるので、通信はワーカースレッドで行い、
     * その結果を待ちます。
     */
    public static boolean setting(Activity activity, final boolean flag) {
        final Context context = activity.getApplicationContext();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Example: flag true posts flag=1. get waits for the result, and an interrupt or an
            // exception thrown by the task lands in the catch and returns false.
            return executor.submit(() -> ApiRequest.post(context, WidgettaConstants.PUSH_SETTING_URL,
                    "flag", flag ? "1" : "0")).get();
        } catch (Exception e) {
            Log.e(TAG, "setting failed.", e);
            return false;
        } finally {
            // A new executor is made per call; shutdown lets its one thread end once the task is
            // done.
            executor.shutdown();
        }
    }
}
