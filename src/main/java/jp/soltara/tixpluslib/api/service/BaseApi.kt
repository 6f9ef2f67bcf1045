/*
 * Sets up one shared Retrofit client for the API. initialize reads the language and project codes,
 * builds the user agent, picks an Authorization value from the host, and builds an OkHttp client
 * whose interceptor adds both headers to every request. All state lives in the companion object,
 * so initialize must run before baseApi or createApiClient is used. Otherwise the lateinit fields
 * throw when read.
 */
package jp.soltara.tixpluslib.api.service

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import jp.soltara.tixpluslib.api.ApiClient
import jp.soltara.tixpluslib.api.TpSDKUserAgent
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

open class BaseApi {
    val HTTP_HEADER_BASIC_AUTH = "Authorization"

    companion object {
        lateinit var baseApi: ApiClient
        lateinit var builder: OkHttpClient.Builder
        lateinit var mOkHttpClient: OkHttpClient
        /**
         * This stays empty until initialize runs, and Retrofit's baseUrl rejects an empty URL.
         */
        var mHost: String = ""
        lateinit var prefLangCode: String
        lateinit var projectCode: String
        lateinit var ua: String
        lateinit var preferences: SharedPreferences
    }

    /**
     * These timeouts are read only while initialize builds the client. Changing them afterwards
     * does not affect the client already built.
     */
    open var WRITE_TIMEOUT_SEC = 15
    open var READ_TIMEOUT_SEC = 15
    open var CONNECTION_TIMEOUT_SEC = 30


    fun initialize(context: Context, host: String, debug: Boolean = false) {
        preferences =
            context.getSharedPreferences("EmtgPreferences", Context.MODE_PRIVATE)
        prefLangCode = "" + preferences.getString("emtg_key_lang_code", "")
        projectCode = "" + preferences.getString("emtg_project_code", "")

        ua = TpSDKUserAgent.shared(context)

        mHost = host
        // The authorization value is computed once and captured by the interceptor. ua is read
        // from the companion on each request, so reassigning BaseApi.ua later changes the header.
        val authorization = this.setAuthorization(host)

        builder = OkHttpClient.Builder()
        builder.addInterceptor(object : Interceptor {
            // addHeader appends an Authorization header beside any existing one, while header
            // replaces any User-Agent the request already carries.
            override fun intercept(chain: Interceptor.Chain): Response {

                /*header設定*/
                val request = chain.request().newBuilder()
                    .addHeader(HTTP_HEADER_BASIC_AUTH, authorization)
                    .header("User-Agent", ua)
                    .build()
                return chain.proceed(request)
            }
        })


        mOkHttpClient = builder
            .connectTimeout(CONNECTION_TIMEOUT_SEC.toLong(), TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SEC.toLong(), TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT_SEC.toLong(), TimeUnit.SECONDS)
            .build()
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        baseApi = createApiClient(moshi)
    }

    /**
     * This uses the given client if there is one and otherwise the shared one, so a caller can
     * pass a client with other timeouts for a single ApiClient.
     */
    fun createApiClient(moshi: Moshi, okHttpClient: OkHttpClient? = null): ApiClient {
        val client = okHttpClient ?: mOkHttpClient
        return Retrofit.Builder()
            .client(client)
            .baseUrl(mHost)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build().create(ApiClient::class.java)
    }

    /*dev・stg環境の場合はBasic認証、それ以外は空文字 */
    fun setAuthorization(host: String): String {
        // The check is a substring match, so any host with "dev" or "stg" anywhere in it gets the
        // fixed credential string. All other hosts get an empty value.
        return if (host.contains("dev") || host.contains("stg")) {
            "<BASIC_AUTH_CREDENTIALS>"
        } else {
            ""
        }

    }


}
