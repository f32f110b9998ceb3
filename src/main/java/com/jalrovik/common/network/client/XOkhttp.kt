/*
 * Builds the app's OkHttp clients. getClient chains the header interceptor before the logger, so
 * the log shows the rewritten request. It keeps cookies in shared preferences and caches responses
 * on disk. Both stores come from BaseApplication.app. getLongClient returns a bare client with
 * long timeouts and no interceptors, cookies or cache.
 */
package com.jalrovik.common.network.client

import android.content.Context
import com.jalrovik.common.base.BaseApplication
import com.jalrovik.common.network.interceptor.OkHttpHeaderInterceptor
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object XOkhttp {
    fun getClient(_app: String, context: Context): OkHttpClient {
        val logInterceptor = HttpLoggingInterceptor().apply {
            // BODY logs full request and response bodies, so the token header is redacted below.
            level = HttpLoggingInterceptor.Level.BODY
            // keep the auth token out of the logs
            redactHeader("access-token")
        }
        val sCookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(BaseApplication.app))
        return OkHttpClient.Builder().apply {
            // Application interceptors run in the order they are added.
            addInterceptor(OkHttpHeaderInterceptor(_app, context))
            addInterceptor(logInterceptor)
            cookieJar(sCookieJar)
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(30,TimeUnit.SECONDS)
            writeTimeout(30,TimeUnit.SECONDS)
            cache(getOkHttpCache())
        }.build()
    }

    private fun getOkHttpCache(): Cache {
        val cacheDir = File(BaseApplication.app.cacheDir, "OkCache")
        // 50 * 1024 * 1024L is 52,428,800 bytes, the most the disk cache will hold.
        return Cache(cacheDir, 50 * 1024 * 1024L)  // 50MB
    }

    /**
     * Fits slow transfers: each phase may take up to five minutes before it fails.
     */
    fun  getLongClient(): OkHttpClient{
        return OkHttpClient.Builder().apply {
            connectTimeout(300, TimeUnit.SECONDS)
            readTimeout(300,TimeUnit.SECONDS)
            writeTimeout(300,TimeUnit.SECONDS)
        }.build()
    }
}
