/*
 * Robolectric tests of push handling. They cover two FCM services turning messages into
 * notifications whose content intents open the splash screen or the push dialog, and token
 * registration against StubServer. They also cover the push dialog's two buttons and the push
 * setting screen's toggles. Requests are matched in StubServer under the test's UID from AuthUtil,
 * and asynchronous results are awaited with waitFor from AppTest. The last test stops StubServer
 * to make a request fail and restarts it in a finally block, so the tests after it still have a
 * server.
 */
package com.valbelia.sp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.messaging.RemoteMessage;
import com.valbelia.sp.AppTest;
import com.valbelia.sp.R;
import com.valbelia.sp.StubServer;
import com.valbelia.sp.activity.SplashActivity;
import com.valbelia.sp.classesArtist.AuthUtil;
import com.valbelia.sp.classesArtist.PushDialogActivity;
import com.valbelia.sp.classesArtist.PushSettingActivity;
import com.valbelia.sp.classesArtist.Utility;
import com.valbelia.sp.util.EmtgPreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushTest extends AppTest {
    private static final String URL = "https://sp.band-site.example/news/15";

    /** A message as FCM hands it over; body, when given, is the notification block's text. */
    private static RemoteMessage message(String body, String... data) {
        Bundle bundle = new Bundle();
        // data is read as alternating keys and values; for example "url", URL becomes the url
        // entry.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        if (body != null) {
            // Together with gcm.n.body, this key is how the Firebase RemoteMessage finds a
            // notification block in the bundle.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.body", body);
        }
        return new RemoteMessage(bundle);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent opens(Notification notification) {
        // Reads the Intent held by the PendingIntent through Robolectric's shadow, to see what a
        // tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void fcmMessagesBecomeNotificationsThatOpenTheSplashWithTheirUrl() {
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onMessageReceived(message(null, "message", "Live info", "url", URL, "id", "15"));
        // This message has both a data message and a notification body. The expected text below
        // shows the block's body is used over the data message.
        service.onMessageReceived(message("From the block", "message", "Live info", "url", URL + "?b", "id", "16"));
        // Both messages must remain as separate notifications; the second does not replace the
        // first.
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
        Notification first = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Live info", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), opens(first).getComponent().getClassName());
        // The data url reaches the splash screen as the widget_url extra.
        assertEquals(URL, opens(first).getStringExtra("widget_url"));
        Notification second = shadowOf(notifications()).getAllNotifications().get(1);
        assertEquals("From the block", second.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void npfMessagesOpenTheSplashForKitAndThePushDialogOtherwise() {
        NpfFirebaseMessagingService service = Robolectric.setupService(NpfFirebaseMessagingService.class);
        // emtg=kit marks a kit message, and its text comes from the body key rather than message.
        service.onMessageReceived(message(null, "emtg", "kit", "body", "Kit news"));
        service.onMessageReceived(message(null, "message", "Live info", "url", URL, "id", "15"));
        service.onMessageReceived(message(null, "message", "No id", "url", URL, "id", "abc"));

        // Notification ids are expected to follow the message: 1 for the kit message, the numeric
        // id 15 for the info message, and 0 for the one whose id is "abc".
        Notification kit = shadowOf(notifications()).getNotification(1);
        assertEquals("Kit news", kit.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), opens(kit).getComponent().getClassName());
        Notification info = shadowOf(notifications()).getNotification(15);
        // The title is the information_from string formatted with the app name, unlike the
        // MyFcmListenerService notification, which uses the plain app name.
        assertEquals(app.getString(R.string.information_from, app.getString(R.string.app_name)),
                info.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PushDialogActivity.class.getName(), opens(info).getComponent().getClassName());
        assertEquals("Live info", opens(info).getStringExtra("message"));
        assertEquals(URL, opens(info).getStringExtra("url"));
        assertEquals(15, opens(info).getIntExtra("pushId", -1));
        // "abc" is not a number, so this notification is expected under id 0 with pushId 0 in its
        // intent.
        assertEquals(0, opens(shadowOf(notifications()).getNotification(0)).getIntExtra("pushId", -1));
    }

    @Test
    public void aNewTokenIsRegisteredOnceAndARefusedOneIsTriedAgain() throws Exception {
        String uid = new AuthUtil(app).getmUID();
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onNewToken("token-1");
        // The first token is posted to /api/push/regist under this UID. The stub answers with
        // retcode 1, after which the token is stored as the device token.
        StubServer.await("/api/push/regist", uid, "token=token-1", "\"retcode\":\"1\"");
        waitFor(() -> EmtgPreferenceHelper.getDeviceToken(app).equals("token-1"));

        // The same token again must not be sent; the count of token=token-1 requests below stays
        // at 1.
        service.onNewToken("token-1");
        service.onNewToken("");
        // An empty token is still sent and refused. "token=}" matches the end of the params map as
        // ApiServer prints it, where an empty value is followed by the closing brace.
        StubServer.await("/api/push/regist", uid, "token=}", "no token");
        service.onNewToken("");
        // The refused empty token is not remembered, so sending it again makes a second refusal.
        waitFor(() -> StubServer.count("/api/push/regist", uid, "no token") == 2);
        assertEquals(1, StubServer.count("/api/push/regist", uid, "token=token-1"));
        // The refusals leave the stored token at token-1.
        assertEquals("token-1", EmtgPreferenceHelper.getDeviceToken(app));
    }

    @Test
    public void pushDialogClosesOrOpensTheDetailThroughTheSplash() {
        Intent intent = new Intent(app, PushDialogActivity.class)
                .putExtra("message", "Live info").putExtra("url", URL).putExtra("pushId", 15);
        // Saving push id 15 first makes the close button's effect visible: push_id in the widgetta
        // preferences is expected to go back to 0.
        Utility.savePushId(app, 15);
        PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.app_name), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Live info", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        dialog.findViewById(R.id.dialog_close_button).performClick();
        assertEquals(0, app.getSharedPreferences("widgetta", Context.MODE_PRIVATE).getInt("push_id", -1));
        assertTrue(dialog.isFinishing());

        dialog = Robolectric.buildActivity(PushDialogActivity.class, intent).setup().get();
        dialog.findViewById(R.id.dialog_detail_button).performClick();
        // The detail button opens SplashActivity rather than the detail itself. It passes
        // widget_url, boot_notification and pushId, and sets FLAG_ACTIVITY_NO_HISTORY so the
        // splash leaves no back-stack entry.
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(URL, splash.getStringExtra("widget_url"));
        assertTrue(splash.getBooleanExtra("boot_notification", false));
        assertEquals(15, splash.getIntExtra("pushId", 0));
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void pushSettingTellsTheServerAndGoesBackWhenRefused() throws Exception {
        // Vibration is switched off before the screen starts, so its toggle starts unchecked,
        // while push is expected to start checked.
        Utility.savePushVibrationFlag(app, false);
        PushSettingActivity setting = Robolectric.setupActivity(PushSettingActivity.class);
        ToggleButton push = setting.findViewById(R.id.push_toggle_button);
        ToggleButton vibration = setting.findViewById(R.id.vibration_toggle_button);
        assertTrue(push.isChecked());
        assertFalse(vibration.isChecked());
        vibration.performClick();
        assertTrue(Utility.getPushVibrationFlag(app));

        // Turning push off posts flag=0. Once the stub accepts it, the vibration toggle is
        // expected to be unchecked and disabled, and its saved flag cleared.
        push.performClick();
        StubServer.await("/api/push/setting", new AuthUtil(app).getmUID(), "flag=0", "\"retcode\":\"1\"");
        assertFalse(Utility.getPushFlag(app));
        assertFalse(vibration.isChecked());
        assertFalse(vibration.isEnabled());
        assertFalse(Utility.getPushVibrationFlag(app));

        // With the server stopped, the request to turn push back on fails. The toggle is expected
        // to revert to off, the saved flag to stay off and an error dialog to show.
        StubServer.stop();
        try {
            push.performClick();
            assertFalse(push.isChecked());
            assertFalse(Utility.getPushFlag(app));
            assertEquals(app.getString(R.string.error_dialog_message),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            StubServer.start();
        }
    }
}
