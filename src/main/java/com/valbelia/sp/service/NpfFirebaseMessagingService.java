/*
 * Firebase messaging service that turns each incoming data push into a notification, along one of
 * two paths. When the "emtg" value is "kit", the body is shown under the app name with the fixed
 * notification id 1 and opens SplashActivity. Any other push reads message, url and id, parses id
 * into an int and shows a titled notification that opens PushDialogActivity with those values as
 * extras. In both paths setNotifCompat must run first, because it creates the builder field that
 * the caller then finishes and posts.
 */
package com.valbelia.sp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valbelia.sp.R;
import com.valbelia.sp.activity.SplashActivity;
import com.valbelia.sp.classesArtist.PushDialogActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NpfFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FCM";

    private static final String ID = "id";
    private static final String URL = "url";
    private static final String MESSAGE = "message";
    private static final String BODY = "body";


    private NotificationManager notifManager;
    private NotificationCompat.Builder builder;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "__onMessageReceived__");

        if (null == notifManager) {
            notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Map<String, String> data = remoteMessage.getData();
        if (null != data) {
            String title = getString(R.string.app_name);
            String emtg = "";

            // emtg defaults to "", so the equals check below works when the key is absent.
            if (data.containsKey("emtg")) {
                emtg = data.get("emtg");
            }

            // kit通知
            if (emtg.equals("kit")) {
                Log.d(TAG, "__onMessageReceived__KIT");
                try {
                    String body = data.get(BODY);
                    setNotifCompat(title, body);

                    Intent activityIntent = new Intent(this, SplashActivity.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT and notification id 1 mean each kit
                    // push replaces the previous kit notification and its intent.
                    final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    builder.setContentIntent(pendingIntent);

                    Notification notif = builder.build();
                    notifManager.notify(1, notif);
                } catch (Exception e) {
                    Log.d(TAG, "__onMessageReceived__error");
                }
                // Returning here keeps kit pushes off the message/url/id path.
                return;
            }
            // Emtg通知

            // プッシュ通知メッセージの取得
            String message = "";
            try {
                // get returns null for a missing key instead of throwing, so message and url may
                // be null.
                message = data.get(MESSAGE);
            } catch (Exception e) {
                //NOP
            }

            // プッシュ通知URLの取得
            String url = "";
            try {
                url = data.get(URL);
            } catch (Exception e) {
                //NOP
            }

            // プッシュ通知IDの取得
            String id = "";
            try {
                id = data.get(ID);
            } catch (Exception e) {
                //NOP
            }
            int pushId = 0;
            try {
                // A null or non-numeric id throws NumberFormatException, which is caught: "42"
                // gives 42, while "abc" or a missing id leaves 0.
                pushId = Integer.valueOf(id);
            } catch (Exception e) {
                //NOP
            }
            try {
                // The title is the information_from string formatted with the app name.
                setNotifCompat(getString(R.string.information_from, title), message);

                Intent activityIntent = new Intent(getApplicationContext(), PushDialogActivity.class);
                activityIntent.putExtra("message", message);
                activityIntent.putExtra("url", url);
                activityIntent.putExtra("pushId", pushId);

                // pushId is both request code and notification id, so a repeated id replaces the
                // earlier notification and cancels its old intent, while different ids appear side
                // by side.
                final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), pushId, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                builder.setContentIntent(pendingIntent);

                Notification notif = builder.build();
                notifManager.notify(pushId, notif);
            } catch (Exception e) {
                Log.d(TAG, "__onMessageReceived__error");
            }
        }
    }

    /**
     * Builds a fresh builder into the field on every call. On O and later the channel is created
     * only when missing, so its name and vibration come from the first push shown after install.
     */
    private void setNotifCompat(final String title, final String body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = getString(R.string.notification_channel_id);
            final NotificationChannel channel = notifManager.getNotificationChannel(CHANNEL_ID);
            if (channel == null) {
                final NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(title);
                notificationChannel.enableVibration(true);
                // Android reads the pattern as alternating off and on durations in milliseconds,
                // starting with a 100 ms wait.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notifManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            // Before O, no channel exists, so the builder is made without a channel id.
            builder = new NotificationCompat.Builder(this);
        }

        builder.setContentTitle(title)
                .setSmallIcon(R.drawable.ic_push_notification)
                .setContentText(body)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setTicker(body)
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

}
