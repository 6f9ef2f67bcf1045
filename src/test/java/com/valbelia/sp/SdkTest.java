/*
 * Robolectric tests of how the app meets the ticket SDK, each starting from AppTest's fresh
 * install. They cover user settings kept in the database, and the user agents the app and the SDK
 * build from this install's ids. They also cover the headers BaseApi's OkHttp client sends per
 * host, and the trade sheet posting one list-load result whether finished or closed. Real app and
 * SDK code runs throughout. Only the HTTP call is cut short, by an interceptor that records the
 * request and answers 204.
 */
package com.valbelia.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.valbelia.sp.activity.SplashActivity;
import com.valbelia.sp.classesArtist.AuthUtil;
import com.valbelia.sp.classesArtist.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.soltara.tixpluslib.api.TpSDKUserAgent;
import jp.soltara.tixpluslib.api.service.BaseApi;
import jp.soltara.tixpluslib.helper.SoltaraHelper;
import jp.soltara.tixpluslib.ticket.BaseFragment;
import jp.soltara.tixpluslib.ticket.trade.TradeLifecycleObserver;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SdkTest extends AppTest {

    @Test
    public void userSettingValuesAreSetReplacedAndUnknownKeysAreNull() {
        // Setting a key a second time must replace the value, not add to it; the row count below
        // checks the table still holds one row.
        assertTrue(NpfApplication.setUserSettingValue("theme", "dark"));
        assertEquals("dark", NpfApplication.getUserSettingValue("theme"));
        assertTrue(NpfApplication.setUserSettingValue("theme", "light"));
        assertEquals("light", NpfApplication.getUserSettingValue("theme"));
        try (Cursor rows = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT * FROM user_settings", null)) {
            assertEquals(1, rows.getCount());
        }
        // A key that was never set reads as null.
        assertNull(NpfApplication.getUserSettingValue("unknown"));
    }

    @Test
    public void userAgentCarriesThisInstallsIdsForTheAppAndTheSdk() {
        // Puts a fixed ANDROID_ID into the secure settings before any ids are read in this test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        AuthUtil auth = new AuthUtil(app);
        String ids = "X-SMARTPHONE-UID:" + auth.getmUID() + ";X-SMARTPHONE-AID:" + auth.getmAID() + ";";
        // The assertion below relies on creating the splash to build NpfApplication's user agent,
        // which AppTest empties before each test.
        Robolectric.buildActivity(SplashActivity.class).create();
        // The expected agent is the WebView default agent, the boundary marker, both ids, the app
        // version, the OS release and the app id. They appear in that order, joined exactly as
        // written.
        assertEquals(WebSettings.getDefaultUserAgent(app) + "**boundary** " + ids + "v=2.6.0;osv="
                + Build.VERSION.RELEASE + ";X-APP-ID:valbelia;", NpfApplication.getUserAgent());
        String sdk = TpSDKUserAgent.Companion.shared(app);
        // The SDK agent is checked part by part, so the order of its fields, and any extra fields,
        // are not tested.
        for (String part : new String[] {"X-SMARTPHONE-UID:" + auth.getmUID() + ";",
                "X-SMARTPHONE-AID:" + auth.getmAID() + ";", "X-APP-VERSION:2.6.0;", "X-APP-ID:valbelia;"}) {
            assertTrue(sdk, sdk.contains(part));
        }
    }

    @Test
    public void baseApiSendsTheSdkAgentAndAuthorizationForDevOrStgOnly() throws Exception {
        // The project code goes in through SoltaraHelper's preferences write and must come out as
        // BaseApi.projectCode, checked after the loop.
        new SoltaraHelper(app).setValueProjectCode("valbelia");
        // Each row pairs a base URL with the Authorization value expected for it. The local server
        // must get an empty header value, and the dev and stg hosts the basic credentials.
        String[][] hosts = {{StubServer.url() + "/", ""},
                {"https://dev-sp.band.stage-host.example/", "<BASIC_AUTH_CREDENTIALS>"},
                {"https://stg-sp.band.stage-host.example/", "<BASIC_AUTH_CREDENTIALS>"}};
        for (String[] host : hosts) {
            // Initialised again for each host; the request below uses whatever mOkHttpClient holds
            // afterwards.
            new BaseApi().initialize(app, host[0], false);
            Request[] sent = new Request[1];
            // The added interceptor keeps the request as it reaches it and answers 204 itself, so
            // nothing goes out to the network.
            BaseApi.mOkHttpClient.newBuilder().addInterceptor(chain -> {
                sent[0] = chain.request();
                return new Response.Builder().request(sent[0]).protocol(Protocol.HTTP_1_1).code(204).message("")
                        .body(ResponseBody.create(new byte[0], null)).build();
            }).build().newCall(new Request.Builder().url(host[0] + "api/tickets").build()).execute().close();
            assertEquals(TpSDKUserAgent.Companion.shared(app), sent[0].header("User-Agent"));
            assertEquals(host[1], sent[0].header("Authorization"));
        }
        assertEquals("valbelia", BaseApi.projectCode);
    }

    @Test
    public void tradeSheetShowsTheOrderAndPostsTheListLoadWhenDoneOrClosed() {
        // A plain FragmentActivity hosts the SDK fragments, and the listener counts each result
        // posted under the list-load request key.
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FragmentManager manager = activity.getSupportFragmentManager();
        int[] posted = {0};
        manager.setFragmentResultListener(app.getString(R.string.fragment_result_request_list_load), activity,
                (key, result) -> posted[0]++);
        // A base fragment goes on the back stack first, so after each round the stack should be
        // back to this one entry.
        manager.beginTransaction().add(android.R.id.content, new BaseFragment()).addToBackStack(null).commit();
        // Two rounds: in the first the sheet finishes through the callback URL, in the second it
        // is simply closed; each must post exactly once.
        for (boolean done : new boolean[] {true, false}) {
            BaseFragment ticket = new BaseFragment();
            manager.beginTransaction().add(android.R.id.content, ticket).addToBackStack(null).commit();
            idle();
            // Uri.encode leaves A123 unchanged, so the page must be the resource URL formatted
            // with the raw order number.
            new TradeLifecycleObserver(ticket).startTradeWebView("A123");
            idle();
            WebView page = (WebView) manager.findFragmentByTag("TradeWebViewBottomSheet").requireView();
            assertEquals(app.getString(R.string.trade_web_view_url, "A123"), shadowOf(page).getLastLoadedUrl());
            int before = posted[0];
            if (done) {
                // A URL carrying request_list_load must be taken over, returning true. That
                // reports OK and dismisses, and the reported flag then swallows the cancel report
                // from onDismiss.
                assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                        "https://sp.band-site.example/ticket/trade/done?request_list_load=1"));
            } else {
                ((androidx.fragment.app.DialogFragment) manager.findFragmentByTag("TradeWebViewBottomSheet")).dismiss();
            }
            idle();
            // Exactly one post per round, whether the sheet finished or was closed.
            assertEquals(before + 1, posted[0]);
            // A back stack of one entry means the ticket fragment added this round was popped as
            // well.
            assertEquals(1, manager.getBackStackEntryCount());
            assertNull(manager.findFragmentByTag("TradeWebViewBottomSheet"));
        }
    }
}
