/*
 * Asks a server to grant points, picking the monthly or yearly endpoint from the flag, and reports
 * whether the server accepted. The request is a GET that carries the device identifiers from
 * AuthUtil and the app's User-Agent. It is sent through a newly built DefaultHttpClient with
 * timeouts from a shared resource, plus Basic credentials when both resource strings are
 * non-empty. Only a 200 reply is parsed as JSON, and success means its retcode is the string "1".
 * Exceptions are logged and swallowed, so callers get false instead of an error.
 */
package com.valbelia.sp.classesArtist;

import android.content.Context;

import com.valbelia.sp.NpfApplication;
import com.valbelia.sp.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import timber.log.Timber;

public class PointAdd {

    /**
     * ポイントの付与
     */
    public static boolean execute(Context context, boolean isFcMonthly) {
        Timber.d("point add start");
        // Stays false unless a 200 reply is parsed with retcode "1"; the exception path falls
        // through and returns it unchanged.
        boolean result = false;
        try {
            String urlStr;
            if (isFcMonthly) {
                urlStr = WidgettaConstants.POINT_ADD_URL_MONTHLY;
            } else {
                urlStr = WidgettaConstants.POINT_ADD_URL_YEARLY;
            }
            Timber.d("url: %s", urlStr);
            AuthUtil authUtil = new AuthUtil(context);
            HttpGet httpGet = new HttpGet(urlStr);
            // The UID and AID headers come from a new AuthUtil built from the given context.
            httpGet.setHeader("X-SMARTPHONE-UID", authUtil.getmUID());
            httpGet.setHeader("X-SMARTPHONE-AID", authUtil.getmAID());
            httpGet.setHeader("User-Agent", NpfApplication.getUserAgent());

            Timber.d("User-Agent: %s", NpfApplication.getUserAgent());

            HttpParams httpParams = new BasicHttpParams();
            // The same timeout value limits both connection setup and the wait for data on the
            // socket.
            httpParams.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
            httpParams.setIntParameter(HttpConnectionParams.SO_TIMEOUT, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            // スマートフォンBASIC認証
            String webviewBasicAuthId = NpfApplication.getStringResource(R.string.webview_basic_auth_id);
            String webviewBasicAuthPass = NpfApplication.getStringResource(R.string.webview_basic_auth_pass);
            // 認証情報が設定されている場合
            if (!webviewBasicAuthId.isEmpty() && !webviewBasicAuthPass.isEmpty()) {
                UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(webviewBasicAuthId, webviewBasicAuthPass);
                // The scope is tied to the URL's host and port, so the credentials are offered
                // only to that server; getPort gives -1 when the URL has no explicit port.
                AuthScope authScope = new AuthScope(httpGet.getURI().getHost(), httpGet.getURI().getPort());
                httpClient.getCredentialsProvider().setCredentials(authScope, usernamePasswordCredentials);
            }
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // The body is read in full before the connection manager is shut down, because
                // shutdown releases the connection the entity is read from.
                byte[] b = EntityUtils.toByteArray(httpResponse.getEntity());
                httpClient.getConnectionManager().shutdown();
                String json = new String(b, StandardCharsets.UTF_8);
                // If the body is not a JSON object, or lacks retcode (Gson's get returns null),
                // the parse or getAsString throws and the catch leaves result false.
                JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
                // retcodeが"1"なら付与成功
                result = jsonObject.get("retcode").getAsString().equals("1");
                Timber.d("point add success. %s", json);
            } else {
                Timber.e("point add failed.");
                httpClient.getConnectionManager().shutdown();
                // Any other status, such as 404 or 500, returns false without reading the body.
                return false;
            }

        } catch (Exception e) {
            // Network errors, timeouts and parse failures all land here, and the method then
            // returns result, which is set only once parsing has succeeded.
            Timber.e(e, "boot exception.");
        }
        Timber.d("point add end");
        return result;
    }

}
