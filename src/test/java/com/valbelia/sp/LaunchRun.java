/*
 * Drives one launch through Robolectric from the launcher intent: the splash, the permission
 * request if made, the tutorial if shown, and then the tab screen. Each screen is printed, along
 * with the page each visible tab loaded. After visiting tabs 0 to 3 and back to 0, it waits for
 * the yearly point request at the stub server and prints every line the server recorded. Nothing
 * is asserted. A run fails only when a wait runs out, for example awaitStarted after 20 s.
 */
package com.valbelia.sp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valbelia.sp.activity.MainTabActivity;
import com.valbelia.sp.activity.SplashActivity;
import com.valbelia.sp.activity.tutorial.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as a person would (README): the stub server, then the launcher intent, printing
 * each screen it reaches. Run alone with -Dtest=LaunchRun; not part of the test suite.
 */
public class LaunchRun extends AppTest {

    private static void say(String line) {
        System.out.println("[app] " + line);
    }

    @Test
    public void run() throws Exception {
        say("server stand-in at " + StubServer.url());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        say("screen SplashActivity: " + app.getString(R.string.app_name));
        // Robolectric records the permission request instead of showing a dialog. Granting it and
        // calling onRequestPermissionsResult by hand plays the user tapping Allow.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            say("dialog: allow " + String.join(", ", request.requestedPermissions) + "? -> Allow");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
            // requested permission reads as granted.
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        Intent next = awaitStarted();
        // The splash may start either the tutorial or the tab screen; only the tutorial needs a
        // tap before the tab screen is started.
        if (next.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
            Button start = tutorial.findViewById(R.id.tutorial_start_button);
            say("screen TutorialActivity: button \"" + start.getText() + "\" -> tap");
            start.performClick();
            next = awaitStarted();
        }
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
        // Runs posted main-thread work so the first tab's fragment has its view and page before
        // the bar is read.
        idle();
        BottomNavigationView bar = tabs.findViewById(R.id.bottom_navigation_view);
        // Tab 0 is listed twice so the first tab is printed again after the others. A tab is
        // clicked only when it is not already selected.
        for (int tab : new int[] {0, 1, 2, 3, 0}) {
            if (bar.getSelectedItemId() != bar.getMenu().getItem(tab).getItemId()) {
                tabs.findViewById(bar.getMenu().getItem(tab).getItemId()).performClick();
                idle();
            }
            for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
                // Fragments that are hidden or have no view are skipped, so each pass prints the
                // page of what is on screen.
                if (!fragment.isHidden() && fragment.getView() != null) {
                    WebView page = fragment.getView().findViewById(R.id.web_view);
                    say("screen MainTabActivity, tab " + tab + " \"" + bar.getMenu().getItem(tab).getTitle()
                            + "\": page " + shadowOf(page).getLastLoadedUrl());
                }
            }
        }
        // The yearly point request is sent by background launch work, so the run waits for it
        // before printing the server log.
        StubServer.await("/api/point/add", "type=yearly");
        for (String line : StubServer.lines()) {
            say("server: " + line);
        }
    }
}
