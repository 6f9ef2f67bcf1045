package jp.soltara.tixpluslib.helper

import android.content.Context
import android.content.Intent
import android.util.Log
import jp.soltara.tixpluslib.api.TpSDKUserAgent
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.concurrent.thread

/**
 * The screen-side entry of the ticket SDK: project code, the stamp-delay request and page-loaded
 * callbacks.
 */
class SoltaraHelper(private val context: Context) {
    private var onLoadInterface: SoltaraHelperInterface.OnLoadInterface? = null

    fun setValueProjectCode(projectCode: String) {
        context.getSharedPreferences("EmtgPreferences", Context.MODE_PRIVATE)
            .edit().putString("emtg_project_code", projectCode).apply()
    }

    /** POSTs to url on a worker thread with the SDK user agent. */
    fun stampTicketsDelay(url: String) {
        // The user agent is read here, as TpSDKUserAgent needs the main thread.
        val ua = TpSDKUserAgent.shared(context)
        thread {
            try {
                val request = Request.Builder().url(url).header("User-Agent", ua)
                    .post(ByteArray(0).toRequestBody()).build()
                client.newCall(request).execute().use { response ->
                    Log.d(TAG, "stampTicketsDelay ${response.code}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "stampTicketsDelay failed.", e)
            }
        }
    }

    fun setOnLoadInterface(onLoadInterface: SoltaraHelperInterface.OnLoadInterface) {
        this.onLoadInterface = onLoadInterface
    }

    /** Called by the screen when its page has finished loading. */
    fun pageFinished() {
        onLoadInterface?.pageLoaded()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult request=$requestCode result=$resultCode")
    }

    companion object {
        private const val TAG = "SoltaraHelper"
        private val client = OkHttpClient()
    }
}
