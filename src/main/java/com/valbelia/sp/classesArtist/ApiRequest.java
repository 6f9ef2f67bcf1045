package com.valbelia.sp.classesArtist;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;

import com.google.gson.JsonParser;
import com.valbelia.sp.NpfApplication;
import com.valbelia.sp.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.util.Collections;

/**
 * Sends a request to the NPF server with the app's headers, the way PointAdd does.
 */
final class ApiRequest {
    private static final String TAG = "ApiRequest";

    private ApiRequest() {
    }

    /**
     * @return the body of a 200 answer, or null when the server can't be reached or answers
     * otherwise.
     */
    static String execute(Context context, HttpRequestBase request) {
        try {
            AuthUtil authUtil = new AuthUtil(context);
            request.setHeader("X-SMARTPHONE-UID", authUtil.getmUID());
            request.setHeader("X-SMARTPHONE-AID", authUtil.getmAID());
            // NpfApplication builds the agent with a WebView, which a thread without a Looper can't
            // create; the platform's default agent is the same text.
            request.setHeader("User-Agent", Looper.myLooper() != null ? NpfApplication.getUserAgent()
                    : WebSettings.getDefaultUserAgent(context) + NpfApplication.getCustomPartUserAgent());

            int timeout = NpfApplication.getIntegerResource(R.integer.api_timeout_millisec);
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpResponse httpResponse = httpClient.execute(request);
            String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            httpClient.getConnectionManager().shutdown();
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                return body;
            }
            Log.e(TAG, request.getURI() + " answered " + httpResponse.getStatusLine());
        } catch (Exception e) {
            Log.e(TAG, request.getURI() + " failed.", e);
        }
        return null;
    }

    /** POSTs one form value; true when the server answers retcode "1". */
    static boolean post(Context context, String url, String name, String value) {
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(
                    Collections.singletonList(new BasicNameValuePair(name, value)), "UTF-8"));
            String json = execute(context, httpPost);
            return json != null
                    && "1".equals(JsonParser.parseString(json).getAsJsonObject().get("retcode").getAsString());
        } catch (Exception e) {
            Log.e(TAG, url + " failed.", e);
            return false;
        }
    }
}
