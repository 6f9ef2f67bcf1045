/*
 * Builds a user-agent string from the device WebView's default agent and appends four identifier
 * and version fields read from the shared preferences file. Each field is added only when its
 * marker is not already in the agent.
 */
package jp.soltara.tixpluslib.api

import android.content.Context
import android.content.SharedPreferences
import android.webkit.WebView

class TpSDKUserAgent {
    companion object {
        fun shared(context: Context): String {
            val pref: SharedPreferences = context.getSharedPreferences(
                "EmtgPreferences",
                Context.MODE_PRIVATE
            )
            // Prefixing with an empty string makes the value a non-null String, and a missing key
            // falls back to "1.0.0".
            val appVersion: String = "" + pref.getString(
                "emtg_KEY_APP_VERSION",
                "1.0.0"
            )
            // This value stays nullable, and string concatenation below would print a null as
            // "null".
            val smartPhoneUid = pref.getString(
                "APP-UID",
                "-"
            )
            val androidId = "" + pref.getString(
                "APP-AID",
                "-"
            )
            val xAppId = "" + pref.getString(
                "X-APP-ID",
                ""
            )
            // A fresh WebView is created on every call just to read its default agent, so this
            // must run on the main thread.
            val webView = WebView(context)
            var ua: String = webView.settings.userAgentString

            // Each contains check keeps the append from repeating. For example, if the base agent
            // already holds "X-APP-ID", no second X-APP-ID field is added.
            if (!ua.contains("**boundary**")) {
                ua += "**boundary**"
            }
            if (!ua.contains("X-SMARTPHONE-UID")) {
                ua += " " + "X-SMARTPHONE-UID:" + smartPhoneUid + ";"
            }
            if (!ua.contains("X-SMARTPHONE-AID")) {
                ua += " " + "X-SMARTPHONE-AID:" + androidId + ";"
            }
            if (!ua.contains("X-APP-VERSION")) {
                ua += " " + "X-APP-VERSION:" + appVersion + ";"
            }
            if (!ua.contains("X-APP-ID")) {
                ua += " " + "X-APP-ID:" + xAppId + ";"
            }


            return ua
        }
    }
}
