/*
 * Robolectric tests of the launch screen: runtime permission requests and refusals, the whitelist
 * table seeded from defaults or replaced by the stub server's list, the tutorial on first start,
 * and launches from a URI scheme or a push. Permissions are either granted up front through the
 * shadow application or requested by the screen and answered with answer. table reads the stored
 * whitelist rows straight from the database, and rows builds the same "url type" strings from
 * entity lists so the two can be compared in order. Tests that change the stub server restart it
 * in finally so later tests get the default server.
 */
package com.valbelia.sp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;

import com.valbelia.sp.AppTest;
import com.valbelia.sp.R;
import com.valbelia.sp.StubServer;
import com.valbelia.sp.activity.tutorial.TutorialActivity;
import com.valbelia.sp.classesArtist.DatabaseHelper;
import com.valbelia.sp.classesArtist.DefaultWhiteList;
import com.valbelia.sp.classesArtist.Utility;
import com.valbelia.sp.classesArtist.entity.WhiteListEntity;
import com.valbelia.sp.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SplashActivityTest extends AppTest {
    /**
     * The last entry is POST_NOTIFICATIONS; one test leaves it ungranted by copying every entry
     * except the last.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.GET_ACCOUNTS, Manifest.permission.POST_NOTIFICATIONS};

    private SplashActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Answers the screen's pending permission request as the system does; returns what it asked. */
    private static String[] answer(SplashActivity splash, int result) {
        // Robolectric records a permission request as an intent started for result that carries
        // the requested names.
        Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every requested permission gets the same result.
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, result);
        // Replies as the system would, with the names and their results, so the activity's
        // permission callback runs.
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return asked;
    }

    private List<String> table() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        // Ordering by id compares rows in the order they were inserted.
        try (Cursor cursor = db.rawQuery("SELECT url, type FROM whitelist ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getInt(1));
            }
        }
        // Each call opens its own helper and closes the database after reading.
        db.close();
        return rows;
    }

    private static List<String> rows(List<WhiteListEntity> first, List<WhiteListEntity> then) {
        List<String> rows = new ArrayList<>();
        // Joins the first list, then the second, matching a table where the additional list
        // follows the main one.
        for (List<WhiteListEntity> list : List.of(first, then)) {
            for (WhiteListEntity entity : list) {
                rows.add(entity.getUrl() + " " + entity.getType());
            }
        }
        return rows;
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void firstStartSeedsWhiteListAndShowsTutorialThenLaterStartsOpenTabs() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        launch(new Intent(Intent.ACTION_MAIN));
        // With the tutorial not yet viewed, the first start opens TutorialActivity.
        Intent tutorial = awaitStarted();
        assertEquals(TutorialActivity.class.getName(), className(tutorial));
        // After the first start, the table holds the default list followed by the additional list.
        assertEquals(rows(DefaultWhiteList.getWhiteList(app), DefaultWhiteList.getWhiteList_addlist()), table());

        TutorialActivity tutorialActivity = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        // The start button opens the main tabs and records that the tutorial was viewed.
        tutorialActivity.findViewById(R.id.tutorial_start_button).performClick();
        assertEquals(MainTabActivity.class.getName(), className(awaitStarted()));
        assertTrue(PreferenceHelper.getTutorialViewed(app));

        // A later launch skips the tutorial and opens the main tabs on Tab00.
        launch(new Intent(Intent.ACTION_MAIN));
        Intent tabs = awaitStarted();
        assertEquals(MainTabActivity.class.getName(), className(tabs));
        assertEquals(MainTabActivity.TabIdentity.Tab00, tabs.getSerializableExtra("ARG_TAB_IDENTITY"));
    }

    @Test
    public void newerServerWhiteListReplacesTheTable() throws Exception {
        File file = File.createTempFile("whitelist", ".xml");
        // A two-item whitelist file whose path is passed to the stub server.
        Files.writeString(file.toPath(), "<whitelist><item><url>^https://new\\.example/</url><type>1</type></item>"
                + "<item><url>.*_out_=1</url><type>3</type></item></whitelist>");
        // Replaces the shared server with one that serves this file; finally starts it again
        // without a file.
        StubServer.start(file.getPath());
        try {
            shadowOf(app).grantPermissions(PERMISSIONS);
            PreferenceHelper.setTutorialViewed(app, true);
            launch(new Intent(Intent.ACTION_MAIN));
            assertEquals(MainTabActivity.class.getName(), className(awaitStarted()));
            List<WhiteListEntity> served = new ArrayList<>();
            for (String row : new String[] {"^https://new\\.example/ 1", ".*_out_=1 3"}) {
                WhiteListEntity entity = new WhiteListEntity();
                entity.setUrl(row.split(" ")[0]);
                entity.setType(Integer.parseInt(row.split(" ")[1]));
                served.add(entity);
            }
            // The served items replace the defaults, but the additional list rows remain after
            // them.
            assertEquals(rows(served, DefaultWhiteList.getWhiteList_addlist()), table());
            // Dividing and multiplying by 1000 drops the milliseconds, for example 12345 becomes
            // 12000, so a stored time kept in whole seconds still compares correctly.
            assertTrue(Utility.getWhiteListUpdate(app).getTime() >= file.lastModified() / 1000 * 1000);
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void withTheServerDownTheDefaultsStayAndTheLaunchGoesOn() throws Exception {
        // With the server stopped, the launch must still reach the tutorial.
        StubServer.stop();
        try {
            shadowOf(app).grantPermissions(PERMISSIONS);
            launch(new Intent(Intent.ACTION_MAIN));
            assertEquals(TutorialActivity.class.getName(), className(awaitStarted()));
            assertEquals(rows(DefaultWhiteList.getWhiteList(app), DefaultWhiteList.getWhiteList_addlist()), table());
            // A zero update time means no server list was stored.
            assertEquals(0, Utility.getWhiteListUpdate(app).getTime());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void refusedPermissionOffersSettingsOrAsksAgain() {
        SplashActivity splash = launch(new Intent(Intent.ACTION_MAIN));
        // Nothing is granted here, so every permission is requested and then denied.
        String[] asked = answer(splash, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_title_finish_insufficient_privileges),
                shadowOf(dialog).getTitle().toString());
        // The negative button asks again for the same permissions.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertArrayEquals(asked, answer(splash, PackageManager.PERMISSION_DENIED));

        // The positive button opens this app's details page in settings and finishes the splash
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.valbelia.sp"), settings.getData());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedNotificationPermissionDoesNotStopTheLaunchNorIsAskedAgain() throws Exception {
        // Grants every permission except the last, so only the notification permission is
        // requested.
        shadowOf(app).grantPermissions(java.util.Arrays.copyOf(PERMISSIONS, PERMISSIONS.length - 1));
        SplashActivity splash = launch(new Intent(Intent.ACTION_MAIN));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                answer(splash, PackageManager.PERMISSION_DENIED));
        assertEquals(TutorialActivity.class.getName(), className(awaitStarted()));

        // A second launch requests no permission at all, so the refused notification permission is
        // not asked again.
        assertNull(shadowOf(launch(new Intent(Intent.ACTION_MAIN))).getLastRequestedPermission());
        assertEquals(TutorialActivity.class.getName(), className(awaitStarted()));
    }

    @Test
    public void schemeLaunchesOpenTheTabThatTheUriChoosesOnce() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        PreferenceHelper.setTutorialViewed(app, true);
        // Each case gives the launch URI, the expected tab name or null, and the expected ARG_URI
        // or null.
        String[][] cases = {
                {"com.valbelia.sp://open/ticketsdk/1", "Tab02", "com.valbelia.sp://open/ticketsdk/1"},
                {"com.valbelia.sp://showFreeLogin", "Tab02", "com.valbelia.sp://showFreeLogin"},
                {"com.valbelia.sp://showFreeMemberRegistration", null, "com.valbelia.sp://showFreeMemberRegistration"},
                {"com.valbelia.sp://", "Tab00", null},
        };
        for (String[] c : cases) {
            SplashActivity splash = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(c[0])));
            Intent next = awaitStarted();
            assertTrue(c[0], splash.isFinishing());
            // The splash task, which runs too, opens nothing more.
            finishBackgroundTasks();
            // Nothing more has been started after the background tasks ran.
            assertNull(c[0], shadowOf(app).getNextStartedActivity());
            assertEquals(c[0], MainTabActivity.class.getName(), className(next));
            Object tab = next.getSerializableExtra("ARG_TAB_IDENTITY");
            // The enum is compared by its name, so it can be checked against the strings in the
            // cases.
            assertEquals(c[0], c[1], tab == null ? null : tab.toString());
            Uri uri = next.getParcelableExtra("ARG_URI");
            assertEquals(c[0], c[2], uri == null ? null : uri.toString());
        }
    }

    @Test
    public void pushLaunchOpensThePushPageOnTab0AndReportsTheBoot() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        PreferenceHelper.setTutorialViewed(app, true);
        SplashActivity splash = launch(new Intent(Intent.ACTION_MAIN)
                .putExtra("widget_url", "https://sp.band-site.example/news/7")
                .putExtra("pushId", 7).putExtra("boot_notification", true));
        Intent tabs = awaitStarted();
        assertEquals(MainTabActivity.TabIdentity.Tab00, tabs.getSerializableExtra("ARG_TAB_IDENTITY"));
        assertEquals("https://sp.band-site.example/news/7", tabs.getStringExtra("widget_url"));
        assertEquals(7, tabs.getIntExtra("pushId", 0));
        assertTrue(tabs.getBooleanExtra("boot_notification", false));
        // The launch reports the boot with the push id, and the server answers with retcode 1.
        StubServer.await("/api/push/boot", "push_id=7", "\"retcode\":\"1\"");

        // A direct bootApi call with 0 as its second argument sends no further boot request.
        long boots = StubServer.count("/api/push/boot");
        splash.bootApi(app, 0);
        assertEquals(boots, StubServer.count("/api/push/boot"));
    }
}
