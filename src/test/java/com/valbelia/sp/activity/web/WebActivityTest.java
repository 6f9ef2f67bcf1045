/*
 * Robolectric tests of the in-app web screens: the default page, the push notification page, the
 * privilege page and the purchase description page. A TutorialActivity acts as the caller for each
 * screen's static start method, and the intent it records is used to build the target activity.
 * page reads the last URL loaded into the activity's mWebView, dialogMessage waits for an alert
 * newer than the one given, and analyticsHits counts log lines under the Analytics tag. Link tests
 * call the web view client's shouldOverrideUrlLoading directly and check for a dialog, a started
 * intent or a load in place.
 */
package com.valbelia.sp.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valbelia.sp.AppTest;
import com.valbelia.sp.R;
import com.valbelia.sp.activity.tutorial.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class WebActivityTest extends AppTest {
    private static final String URL = "https://sp.band-site.example/info/1";

    private TutorialActivity caller() {
        return Robolectric.buildActivity(TutorialActivity.class).setup().get();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String page(AbstractBaseWebActivity activity) {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    /** The message of the next dialog shown. */
    private static String dialogMessage(AlertDialog previous) throws InterruptedException {
        // Compares by identity, so passing null, or the dialog that was latest before the action,
        // waits for any new dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static long analyticsHits(String kind) {
        // Counts Analytics log messages that contain the text, for example "screen
        // ticket_privilege".
        return ShadowLog.getLogsForTag("Analytics").stream().filter(log -> log.msg.contains(kind)).count();
    }

    @Test
    public void defaultWebActivityShowsTheUrlAndStepsBackThenCloses() {
        TutorialActivity caller = caller();
        DefaultWebActivity.start(caller, URL);
        DefaultWebActivity activity = open(DefaultWebActivity.class, shadowOf(caller).getNextStartedActivity());
        assertEquals(URL, page(activity));
        View back = activity.findViewById(R.id.header_back_button);
        assertEquals(View.VISIBLE, back.getVisibility());
        shadowOf(activity.mWebView).setCanGoBack(true);
        // The header back button and the system back press both step back while history exists,
        // giving two goBack calls.
        back.performClick();
        activity.onBackPressed();
        assertEquals(2, shadowOf(activity.mWebView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.mWebView).setCanGoBack(false);
        // Without history, back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushNotificationPageOpensModalForResult258WithoutBackButtonOrAnimation() {
        TutorialActivity caller = caller();
        // A null or empty URL starts nothing.
        PushNotificationWebActivity.start(caller, null);
        PushNotificationWebActivity.start(caller, "");
        assertNull(shadowOf(caller).getNextStartedActivity());

        PushNotificationWebActivity.start(caller, URL);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // Started for result with request 258 and no enter animation, since 0 is no animation
        // resource.
        assertEquals(258, started.requestCode);
        assertEquals(0, shadowOf(caller).getPendingTransitionEnterAnimationResourceId());
        PushNotificationWebActivity activity = open(PushNotificationWebActivity.class, started.intent);
        assertEquals(URL, page(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.header_back_button).getVisibility());
        activity.finish();
        // Closing the screen uses no exit animation either.
        assertEquals(0, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void privilegePageSendsItsScreenAndOneTimingAndRotatesOnlyForMovies() {
        TutorialActivity caller = caller();
        // A missing URL or an empty second argument starts nothing.
        PrivilegeActivity.start(caller, null, "c1");
        PrivilegeActivity.start(caller, URL, "");
        assertNull(shadowOf(caller).getNextStartedActivity());

        PrivilegeActivity.start(caller, URL, "c1");
        assertEquals(R.anim.slide_in_up, shadowOf(caller).getPendingTransitionEnterAnimationResourceId());
        ActivityController<PrivilegeActivity> controller =
                Robolectric.buildActivity(PrivilegeActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        PrivilegeActivity activity = controller.get();
        assertEquals(URL, page(activity));
        // Creating the screen sends exactly one screen hit.
        assertEquals(1, analyticsHits("screen ticket_privilege"));

        WebViewClient client = shadowOf(activity.mWebView).getWebViewClient();
        client.onPageStarted(activity.mWebView, URL, null);
        assertEquals(View.VISIBLE, activity.mProgressOverlay.getVisibility());
        client.onPageFinished(activity.mWebView, URL);
        // A second onPageFinished sends no further timing hit.
        client.onPageFinished(activity.mWebView, URL);
        assertEquals(View.GONE, activity.mProgressOverlay.getVisibility());
        assertEquals(1, analyticsHits("timing privilege"));

        client.onPageStarted(activity.mWebView, "https://sp.band-site.example/movie/12", null);
        // A path under /movie/ allows the sensor to rotate the screen, while a path that only ends
        // in "movie" returns it to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        client.onPageStarted(activity.mWebView, "https://sp.band-site.example/news/movie", null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // After recreate, the new web view has loaded no URL.
        assertNull(page(controller.recreate().get()));
        controller.get().finish();
        // Closing the screen slides it out downward, the reverse of the slide-in used when it
        // opened.
        assertEquals(R.anim.slide_out_down, shadowOf(controller.get()).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void purchasePageShowsTheSitesPage() {
        // Without a site id the fc URL is used; site id "3" gives the fs URL.
        assertEquals(app.getString(R.string.pbl_url_fc), page(open(PblDescriptionActivity.class, new Intent())));
        assertEquals(app.getString(R.string.pbl_url_fs),
                page(open(PblDescriptionActivity.class, new Intent().putExtra("iap_site_id", "3"))));
    }

    @Test
    public void purchaseAndRestoreFailWithoutAStoreAndTheScreenStays() throws Exception {
        seedWhiteList();
        PblDescriptionActivity activity = open(PblDescriptionActivity.class, new Intent());
        WebView webView = activity.mWebView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The subscribe and restore links are intercepted; each shows the store-unavailable alert,
        // hides the overlay and keeps the screen open.
        for (String link : new String[] {"https://fc.band-site.example/iap/fc/?subscribe=1",
                "https://fc.band-site.example/iap/fc/?restore=1"}) {
            AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            assertEquals(app.getString(R.string.pbl_error_unavailable), dialogMessage(previous));
            assertEquals(View.GONE, activity.mProgressOverlay.getVisibility());
            assertFalse(activity.isFinishing());
        }
        // Any other path on the purchase site loads in the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://fc.band-site.example/iap/fc/detail"));
    }

    @Test
    public void reportedSuccessSetsTheSitesResultAndCloses() throws Exception {
        // Each case gives the site id and the result code expected for it.
        String[][] cases = {{"1", "100"}, {"3", "101"}};
        for (String[] c : cases) {
            PblDescriptionActivity activity = open(PblDescriptionActivity.class, new Intent().putExtra("iap_site_id", c[0]));
            AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
            activity.onPurchaseSuccess();
            assertEquals(app.getString(R.string.pbl_success), dialogMessage(previous));
            // Confirming the success alert sets the site's result code and finishes the screen.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(Integer.parseInt(c[1]), shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void offlineLinksShowTheNetworkAlertAndOutsideLinksLeaveTheApp() throws Exception {
        seedWhiteList();
        PblDescriptionActivity activity = open(PblDescriptionActivity.class, new Intent());
        WebViewClient client = shadowOf(activity.mWebView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "https://unknown.example/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // With checkActivities(true), starting an intent that nothing handles fails, so the same
        // outside link now shows the no-app alert.
        shadowOf(app).checkActivities(true);
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "https://unknown.example/"));
        assertEquals(app.getString(R.string.no_app_install), dialogMessage(previous));

        // With no active network, even a store link shows the network error alert.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        previous = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "https://fc.band-site.example/iap/fc/?subscribe=1"));
        assertEquals(app.getString(R.string.alert_message_network_error), dialogMessage(previous));
    }
}
