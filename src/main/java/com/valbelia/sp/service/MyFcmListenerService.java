/*
 * Firebase messaging service that registers the device token with the server and shows each
 * incoming push as a system notification. A token from onNewToken or registerFCM goes to
 * postDeviceToken. That method sends the token on a one-off background thread only when it differs
 * from the stored one, and stores it only after success. onMessageReceived reads the data payload,
 * prefers the notification payload's title and body, and passes them on to sendNotification.
 * sendNotification takes the next stored notification id and shows a notification that opens
 * SplashActivity with the push URL as an extra.
 */
package com.valbelia.sp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valbelia.sp.R;
import com.valbelia.sp.activity.SplashActivity;
import com.valbelia.sp.classesArtist.ApiPush;
import com.valbelia.sp.classesArtist.Utility;
import com.valbelia.sp.util.EmtgPreferenceHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class MyFcmListenerService extends FirebaseMessagingService {

    public static final String TAG = "FCM";
    private static final String ID = "id";
    private static final String MESSAGE = "message";

    /**
     * Upper bound of the stored notification id; reaching it wraps the counter to 0.
     */
    private static final int PUSH_VALID_MAX_ID = Integer.MAX_VALUE;

    // プッシュ通知の中身はキーと値の組(改行なし)で
    private static final String PUSH_PAYLOAD_KEY_TITLE      = "title";
    private static final String PUSH_PAYLOAD_KEY_BODY       = "message";
    private static final String PUSH_PAYLOAD_KEY_URL        = "url";
    private static final String PUSH_PAYLOAD_KEY_SCHEME     = "scheme";

    private NotificationManager notifManager;
    private NotificationCompat.Builder builder;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // サーバーへトークンの送信
        postDeviceToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        String senderId = message.getFrom();
        Map<String, String> data = message.getData();
        // Guarantees the lookups below work on a map, even an empty one.
        if (null == data) {
            data = new HashMap<>();
        }

        String emtg = "";

        if (null == notifManager) {
            notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (data.containsKey("emtg")) {
            // emtg stays "" unless the payload has this key; it is passed on as the flg argument.
            emtg = data.get("emtg");
        }

        // プッシュ通知IDの取得
        String id = "";
        try {
            // Map.get returns null for a missing key rather than throwing, so id can be null here.
            id = data.get(ID);
        } catch (Exception e) {
            // NOP.
        }

        // ログ出力
        Timber.d("from:" + senderId);
        Timber.d("data:" + data.toString());

        notifyPushNotification();

        RemoteMessage.Notification notification = message.getNotification();

        // PUSH内容取得
        final String title = getTitle(notification, data, PUSH_PAYLOAD_KEY_TITLE);
        final String body = getBody(notification, data, PUSH_PAYLOAD_KEY_BODY);
        final String scheme = getStringValue(data, PUSH_PAYLOAD_KEY_SCHEME);
        final String url = getStringValue(data, PUSH_PAYLOAD_KEY_URL);

        // 通知を表示
        sendNotification(title, body, scheme, url, id, emtg);
    }

    /**
     * For example, a notification title of "" with a data title of "Sale" gives "Sale"; if neither
     * is set, getStringValue yields "".
     */
    private static String getTitle(@Nullable RemoteMessage.Notification noti, @NonNull Map data, @NonNull String key) {
        String title = (null != noti) ? noti.getTitle() : null;
        if (TextUtils.isEmpty(title)) {
            title = getStringValue(data, key);
        }
        return title;
    }

    private static String getBody(@Nullable RemoteMessage.Notification noti, @NonNull Map data, @NonNull String key) {
        String body = (null != noti) ? noti.getBody() : null;
        if (TextUtils.isEmpty(body)) {
            body = getStringValue(data, key);
        }
        return body;
    }

    @NonNull
    private static String getStringValue(@NonNull Map data, @NonNull String key) {
        // A missing key or a non-String value both give "", so the result is never null.
        Object value = data.get(key);
        return value instanceof String ? (String) value : "";
    }

    /**
     * FCM登録
     */
    @SuppressWarnings("unused")
    public static void registerFCM(@NonNull final Context context) {
        // The token arrives asynchronously; a failed task is dropped without retry or logging.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // FCMトークン取得
                        final String deviceToken = task.getResult();

                        postDeviceToken(context, deviceToken);
                    }
                });
    }

    private static void postDeviceToken(@NonNull final Context context, @NonNull final String deviceToken) {
        // 前回保存したトークンを取得
        final String lastDeviceToken = EmtgPreferenceHelper.getDeviceToken(context);

        // 空の場合と、前回保存したものと違う場合は通信
        if (lastDeviceToken.isEmpty() || !lastDeviceToken.equals(deviceToken)) {
            // A new single-thread executor per call; shutdown lets the queued task finish and then
            // the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                // サーバーへトークンの送信
                final boolean result = ApiPush.regist(context, deviceToken);
                Log.d("ログ：registerFCM/result", String.valueOf(result));
                // 端末保存
                if (result) {
                    EmtgPreferenceHelper.saveDeviceToken(context, deviceToken);
                }
            });
            executor.shutdown();
        }
    }

    /**
     * 通知を表示(Androidの通知領域)
     */
    private void sendNotification(String title, String body, String scheme, String url, final String id, final String flg) {
        Timber.d("sendNotification : " + title + ", body=" + body + ", scheme=" + scheme + ", url=" + url);

        try {
            // The same id serves as the notification id and the PendingIntent request code, so
            // each notification keeps its own intent.
            int notificationId = getNextNotificationId();
            Intent intent = new Intent(MyFcmListenerService.this, SplashActivity.class);
            intent.putExtra("widget_url", url);
            notify(notificationId, createNotification(notificationId, intent, body));
        } catch (Exception e) {
            Log.d(TAG, "__onMessageReceived__error");
        }
    }

    /**
     * synchronized makes the load, increment and save one step between threads. Stored 5 gives 6;
     * Integer.MAX_VALUE or a negative value gives 0.
     */
    private synchronized int getNextNotificationId() {
        int notificationId = Utility.loadPushNotificationID(this);
        if (notificationId != PUSH_VALID_MAX_ID && notificationId >= 0) {
            notificationId++;
        } else {
            notificationId = 0;
        }
        Utility.savePushNotificationID(this, notificationId);
        Timber.d("getNextNotificationId=" + notificationId);
        return notificationId;
    }

    private void notify(final int id, @NonNull final Notification n) {
        NotificationManagerCompat nmc = NotificationManagerCompat.from(this);

        // Runs on every notify; the channel id is the app name, the same id the builder in
        // createNotification uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name), name, NotificationManager.IMPORTANCE_HIGH);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);
        }

        nmc.notify(id, n);
    }

    private Notification createNotification(final int id, final Intent intent, String messageString) {
        PendingIntent clickPendingIntent;
        // 12 and later get FLAG_MUTABLE; older versions get FLAG_UPDATE_CURRENT, so a reused
        // request code has its extras replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
            // Android 12 以降は可変性フラグの指定が必要
            clickPendingIntent = PendingIntent.getActivity(this, id, intent,
                    PendingIntent.FLAG_MUTABLE);
        } else {
            clickPendingIntent = PendingIntent.getActivity(this, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The content title is always the app name; the push body fills both the text and the
        // ticker.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageString)
                .setTicker(messageString)
                .setSmallIcon(R.drawable.ic_push_notification)
                .setContentIntent(clickPendingIntent);

        // Android 8未満は Heads-up 表示用にフルスクリーンインテントを設定
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // An empty broadcast intent serves only as the full-screen intent, which triggers
            // heads-up display on these versions.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, new Intent(),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setFullScreenIntent(pendingIntent, false);
        }
        return builder.build();
    }

    /**
     * Empty; onMessageReceived calls it before reading the notification fields.
     */
    private void notifyPushNotification() {
        // NOP
    }

}
