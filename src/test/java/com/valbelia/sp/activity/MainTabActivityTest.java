/*
 * Robolectric tests of the tabbed main screen: the page each tab loads, how intents and links
 * choose a tab, the progress overlay, state restored after process death, fullscreen video, back
 * handling, the force-reload result and the server calls made on resume. open keeps the
 * ActivityController so tests can later send new intents, pause, resume or save state. Each tab's
 * fragment is looked up by a tag equal to its class name, and page reads the last URL passed to
 * its web view through the shadow. choose clicks the bottom-navigation item of the TabIdentity at
 * that index and then calls idle so the fragment switch and any posted work run. Network checks
 * search the request lines printed by StubServer.
 */
package com.valbelia.sp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valbelia.sp.AppTest;
import com.valbelia.sp.R;
import com.valbelia.sp.StubServer;
import com.valbelia.sp.activity.web.AbstractBaseWebActivity;
import com.valbelia.sp.activity.web.DefaultWebActivity;
import com.valbelia.sp.classesArtist.AuthUtil;
import com.valbelia.sp.fragment.EmtgAppMainFragment;
import com.valbelia.sp.fragment.EmtgAppSubFragment;
import com.valbelia.sp.fragment.MyPageFragment;
import com.valbelia.sp.fragment.MyTicketFragment;
import com.valbelia.sp.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MainTabActivityTest extends AppTest {
    /**
     * Sent as the widget_url extra in the push tests.
     */
    private static final String PUSH_URL = "https://sp.band-site.example/news/7";
    private ActivityController<MainTabActivity> controller;
    private MainTabActivity activity;

    private void open(Intent intent) {
        // setup drives the activity through create, start and resume with the given intent.
        controller = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void choose(int tab) {
        // Indexes TabIdentity.values(), so tab numbers follow the enum's declaration order.
        activity.findViewById(MainTabActivity.TabIdentity.values()[tab].getResId()).performClick();
        idle();
    }

    private View view(Class<?> tab, int id) {
        // requireView throws if the fragment has no view yet, so the tab must already have been
        // shown.
        return activity.getSupportFragmentManager().findFragmentByTag(tab.getName()).requireView().findViewById(id);
    }

    private WebView webView(Class<?> tab) {
        return (WebView) view(tab, R.id.web_view);
    }

    private String page(Class<?> tab) {
        // This is the last URL given to loadUrl on the shadow, not a page that was actually
        // rendered.
        return shadowOf(webView(tab)).getLastLoadedUrl();
    }

    private List<Class<?>> shownTabs() {
        List<Class<?>> shown = new ArrayList<>();
        // Hidden tabs stay in the fragment manager, so only visible ones are collected.
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isVisible()) {
                shown.add(tab.getClass());
            }
        }
        return shown;
    }

    /**
     * Checks that the push page is shown alone on tab 0, then that reselecting tab 0 brings its
     * web view back to the tab's start URL.
     */
    private void assertPushShownOnTab0(String url) {
        assertEquals(R.id.bottom_navigation_view_item0, tabBar().getSelectedItemId());
        assertEquals(List.of(EmtgAppMainFragment.class), shownTabs());
        assertEquals(url, page(EmtgAppMainFragment.class));
        choose(0);
        assertEquals(app.getString(R.string.tab_act_main_tab_url), page(EmtgAppMainFragment.class));
    }

    private BottomNavigationView tabBar() {
        return activity.findViewById(R.id.bottom_navigation_view);
    }

    @Test
    public void eachTabShowsItsPageAndMyPageSetsTheBrightness() {
        open(new Intent());
        assertEquals(app.getString(R.string.tab_act_main_tab_url), page(EmtgAppMainFragment.class));
        choose(1);
        assertEquals(app.getString(R.string.tab_act_sub_tab_url), page(EmtgAppSubFragment.class));
        choose(2);
        assertEquals(app.getString(R.string.tab_act_myticket_tab_url), page(MyTicketFragment.class));
        // Brightness before My Page opens, used to check that leaving the tab restores it.
        float saved = activity.getWindow().getAttributes().screenBrightness;
        choose(3);
        assertEquals(app.getString(R.string.my_page_url), page(MyPageFragment.class));
        // Opening My Page raises window brightness to 0.7.
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        // Browsing elsewhere inside a tab and then reselecting that same tab reloads the tab's
        // start URL; this is checked for My Page and again for tab 0 below.
        webView(MyPageFragment.class).loadUrl("https://sp.band-site.example/mypage/edit");
        choose(3);
        assertEquals(app.getString(R.string.my_page_url), page(MyPageFragment.class));
        choose(0);
        // Leaving My Page puts the brightness back to the value saved before it opened.
        assertEquals(saved, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        webView(EmtgAppMainFragment.class).loadUrl("https://sp.band-site.example/news/1");
        choose(0);
        assertEquals(app.getString(R.string.tab_act_main_tab_url), page(EmtgAppMainFragment.class));
    }

    @Test
    public void ticketTabStartedWithAUriShowsIt() {
        // Tab02 is the ticket tab, and its web view loads the ARG_URI exactly as given.
        open(new Intent().putExtra("ARG_URI", Uri.parse("com.valbelia.sp://open/ticketsdk/1"))
                .putExtra("ARG_TAB_IDENTITY", MainTabActivity.TabIdentity.Tab02));
        assertEquals("com.valbelia.sp://open/ticketsdk/1", page(MyTicketFragment.class));
    }

    @Test
    public void progressOverlayHidesWhenThePageHasLoadedOrAfter20Seconds() {
        open(new Intent());
        choose(2);
        View overlay = view(MyTicketFragment.class, R.id.progress_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        WebView ticket = webView(MyTicketFragment.class);
        // Calls the web view client's onPageFinished directly, as the web view would when loading
        // completes.
        shadowOf(ticket).getWebViewClient().onPageFinished(ticket, page(MyTicketFragment.class));
        assertEquals(View.GONE, overlay.getVisibility());

        choose(3);
        overlay = view(MyPageFragment.class, R.id.progress_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Advances the main looper's clock by 20 seconds so the delayed hide runs even though no
        // page finished.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void aScreenRestoredAfterItsProcessDiedHoldsOneCopyOfTheStartTab() {
        open(new Intent());
        choose(1);
        Bundle saved = new Bundle();
        // Takes the activity down to destroy and saves its state into the bundle, as happens when
        // the process dies in the background.
        controller.pause().stop().saveInstanceState(saved).destroy();
        // The rebuilt screen must show one fragment, for the start tab, rather than the restored
        // tab 1 alongside a new tab 0.
        controller = Robolectric.buildActivity(MainTabActivity.class, new Intent()).setup(saved);
        activity = controller.get();
        idle();
        assertEquals(List.of(EmtgAppMainFragment.class), shownTabs());
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(R.id.bottom_navigation_view_item0, tabBar().getSelectedItemId());
        choose(1);
        assertEquals(List.of(EmtgAppSubFragment.class), shownTabs());
    }

    @Test
    public void linksLoadInTheTabOnlyForTheArtistSite() {
        // Link decisions depend on the whitelist table, which the base class fills here.
        seedWhiteList();
        open(new Intent());
        WebView main = webView(EmtgAppMainFragment.class);
        WebViewClient client = shadowOf(main).getWebViewClient();
        // false means the web view loads this artist-site link itself.
        assertFalse(client.shouldOverrideUrlLoading(main, "https://sp.band-site.example/news/1"));
        // Each of these is expected to leave the app: the same site with that query parameter, an
        // unknown host, and the app's own scheme.
        for (String elsewhere : new String[] {"https://sp.band-site.example/news/1?_normalbrowse_=1",
                "https://unknown.example/", "com.valbelia.sp://open/ticketsdk/1"}) {
            assertTrue(elsewhere, client.shouldOverrideUrlLoading(main, elsewhere));
            // getNextStartedActivity removes the intent it returns, so each pass of the loop
            // checks the intent for its own link.
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(elsewhere), view.getData());
        }

        choose(1);
        WebView sub = webView(EmtgAppSubFragment.class);
        // The login scheme from tab 1 switches to the ticket tab (item 2) and loads the login URL
        // there.
        assertTrue(shadowOf(sub).getWebViewClient().shouldOverrideUrlLoading(sub, "com.valbelia.sp://showFreeLogin"));
        idle();
        assertEquals(R.id.bottom_navigation_view_item2, tabBar().getSelectedItemId());
        assertEquals(app.getString(R.string.url_npf_open_login), page(MyTicketFragment.class));
    }

    @Test
    public void newIntentsOpenThePushPageRegistrationOrTicketTab() {
        open(new Intent());
        // A widget_url in a new intent loads the push page in tab 0.
        controller.newIntent(new Intent().putExtra("widget_url", PUSH_URL));
        assertEquals(PUSH_URL, page(EmtgAppMainFragment.class));
        choose(1);
        // Sent while tab 1 is shown, to check that the screen switches back to tab 0 for the push.
        controller.newIntent(new Intent().putExtra("widget_url", PUSH_URL + "?again"));
        idle();
        assertPushShownOnTab0(PUSH_URL + "?again");

        // The registration scheme opens DefaultWebActivity with the registration URL, formatted
        // with the package string the test expects.
        controller.newIntent(new Intent().putExtra("ARG_URI", Uri.parse("com.valbelia.sp://showFreeMemberRegistration")));
        Intent registration = shadowOf(app).getNextStartedActivity();
        assertEquals(DefaultWebActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals(app.getString(R.string.free_member_registration_url, "com.buck-tick.sp"),
                registration.getStringExtra(AbstractBaseWebActivity.ARG_URL));

        // A ticket URI in a new intent switches to tab 2 and loads that URI.
        controller.newIntent(new Intent().putExtra("ARG_URI", Uri.parse("com.valbelia.sp://open/ticketsdk/2")));
        idle();
        assertEquals(R.id.bottom_navigation_view_item2, tabBar().getSelectedItemId());
        assertEquals("com.valbelia.sp://open/ticketsdk/2", page(MyTicketFragment.class));

        // open replaces both the controller and the activity with a screen started on the ticket
        // tab; a push must still move it to tab 0.
        open(new Intent().putExtra("ARG_URI", Uri.parse("com.valbelia.sp://open/ticketsdk/3"))
                .putExtra("ARG_TAB_IDENTITY", MainTabActivity.TabIdentity.Tab02));
        controller.newIntent(new Intent().putExtra("widget_url", PUSH_URL));
        idle();
        assertPushShownOnTab0(PUSH_URL);
    }

    @Test
    public void fullscreenVideoHidesTheTabBarAndFollowsTheTilt() {
        open(new Intent());
        WebChromeClient chrome = shadowOf(webView(EmtgAppMainFragment.class)).getWebChromeClient();
        // The chrome client is sent into fullscreen video as the web view would do it; the bar
        // hides and the video container shows.
        chrome.onShowCustomView(new View(activity), () -> { });
        assertEquals(View.GONE, tabBar().getVisibility());
        assertEquals(View.VISIBLE, view(EmtgAppMainFragment.class, R.id.video_container).getVisibility());
        // An accelerometer reading with gravity mostly along x, followed by a magnetic reading, is
        // expected to turn the requested orientation to landscape.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {9.81f, 0f, 0.5f}).build());
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[] {0f, 30f, -20f}).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Leaving fullscreen shows the bar again and locks the screen to portrait.
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, tabBar().getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        activity.hideTabMenuByAnimation();
        assertEquals(View.GONE, tabBar().getVisibility());
        // Hiding runs an animation that stays attached to the bar.
        assertNotNull(tabBar().getAnimation());
        activity.showTabMenuByAnimation();
        assertEquals(View.VISIBLE, tabBar().getVisibility());
    }

    @Test
    public void backLeavesTheVideoThenGoesBackThenFinishesOnTab0AndIsIgnoredOnTab2() {
        open(new Intent());
        WebView main = webView(EmtgAppMainFragment.class);
        shadowOf(main).getWebChromeClient().onShowCustomView(new View(activity), () -> { });
        shadowOf(main).setCanGoBack(true);
        // The first back press only leaves fullscreen video; goBack is not called.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, tabBar().getVisibility());
        assertEquals(0, shadowOf(main).getGoBackInvocations());
        // With video closed and history available, back steps back in the web view.
        activity.onBackPressed();
        assertEquals(1, shadowOf(main).getGoBackInvocations());
        shadowOf(main).setCanGoBack(false);
        choose(2);
        // On tab 2, back does nothing even when there is no history.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        choose(0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okResultForRequest257ReloadsTheShownTabOnResume() {
        open(new Intent());
        choose(1);
        // Request 258 leaves the flag unset; only 257 with RESULT_OK sets it.
        activity.onActivityResult(258, Activity.RESULT_OK, null);
        assertFalse(PreferenceHelper.getRequiredForceReload(app));
        activity.onActivityResult(257, Activity.RESULT_OK, null);
        assertTrue(PreferenceHelper.getRequiredForceReload(app));
        // The next resume uses up the flag: the shown tab reloads once and the flag is cleared.
        controller.pause().resume();
        idle();
        assertEquals(1, shadowOf(webView(EmtgAppSubFragment.class)).getReloadInvocations());
        assertFalse(PreferenceHelper.getRequiredForceReload(app));
    }

    @Test
    public void resumeAddsPointsOncePerPeriod() throws Exception {
        // The install's uid lets the test match server lines to requests from this app.
        String uid = new AuthUtil(app).getmUID();
        open(new Intent());
        for (String type : new String[] {"type=monthly", "type=yearly"}) {
            // The first resume adds both monthly and yearly points, and the server reports success
            // with retcode 1.
            StubServer.await("/api/point/add", uid, type, "\"retcode\":\"1\"");
        }
        controller.pause().resume();
        for (String type : new String[] {"type=monthly", "type=yearly"}) {
            // A later resume repeats both requests, and the server answers that they were already
            // granted.
            StubServer.await("/api/point/add", uid, type, "already granted");
        }
    }

    @Test
    public void eachTabResumeSendsTheStampDelayRequest() throws Exception {
        String uid = new AuthUtil(app).getmUID();
        open(new Intent());
        // Showing the first tab sends one POST that carries the project code.
        StubServer.await("POST /api/stamp_ticket_delay_for_app/" + app.getString(R.string.ProjectCode), uid, "\"retcode\":\"1\"");
        choose(2);
        // Polls for up to 20 seconds for the second request from tab 2, then requires exactly two
        // so that any extra request sent by then fails the test.
        long end = System.currentTimeMillis() + Duration.ofSeconds(20).toMillis();
        while (StubServer.count("/api/stamp_ticket_delay_for_app/", uid) < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2, StubServer.count("/api/stamp_ticket_delay_for_app/", uid));
    }
}
