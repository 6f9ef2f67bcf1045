/*
 * Fetches the server's whitelist data through ApiRequest: one call reads when the list last
 * changed, and the other reads the list itself as XML. DefaultWhiteList.whiteListXmlParser parses
 * that XML. Neither call throws; each logs any failure and returns null or an empty list. Failures
 * include no response, unreadable JSON, a retcode other than "1", or XML the parser rejects. The
 * two calls share no state and can run in either order.
 */
package com.valbelia.sp.classesArtist;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valbelia.sp.classesArtist.entity.WhiteListEntity;

import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * サーバーのホワイトリストを取得します
 */
public class DownloadWhiteList {
    private static final String TAG = "DownloadWhiteList";

    /**
     * @return when the server's whitelist last changed, or null when that can't be had.
     */
    public static Date whiteListUpdate(Context context) {
        String json = ApiRequest.execute(context, new HttpGet(WidgettaConstants.WHITELIST_UPDATE_URL));
        if (json == null) {
            return null;
        }
        try {
            JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
            // Only a retcode of exactly "1" counts as success. A missing retcode or update field
            // makes get(...) return null, and the NullPointerException that follows ends in the
            // catch.
            if (!"1".equals(jsonObject.get("retcode").getAsString())) {
                return null;
            }
            // Locale.US keeps the parse independent of the device language. The format names no
            // zone, so the text is read in the device's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(jsonObject.get("update").getAsString());
        } catch (Exception e) {
            Log.e(TAG, "whiteListUpdate parse error.", e);
            return null;
        }
    }

    /**
     * @return the server's whitelist, or an empty list when it can't be had.
     */
    public static List<WhiteListEntity> getWhiteList(Context context) {
        String xml = ApiRequest.execute(context, new HttpGet(WidgettaConstants.WHITELIST_URL));
        if (xml == null) {
            return new ArrayList<WhiteListEntity>();
        }
        try {
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(new StringReader(xml));
            // A new parser is made per call, and any exception thrown while walking the elements
            // is caught below and turned into an empty list.
            return DefaultWhiteList.whiteListXmlParser(xmlParser);
        } catch (Exception e) {
            Log.e(TAG, "getWhiteList parse error.", e);
            return new ArrayList<WhiteListEntity>();
        }
    }
}
