/*
 * Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor (not served): persistent cookies
 * in shared preferences, each stored as its domain and Set-Cookie text under its identity.
 */
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context
import com.franmontiel.persistentcookiejar.cache.key
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl

class SharedPrefsCookiePersistor(context: Context) {
    private val prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    fun loadAll(): List<Cookie> = prefs.all.values.mapNotNull { value ->
        val (host, text) = value.toString().split('\n', limit = 2)
        Cookie.parse("https://$host/".toHttpUrl(), text)
    }

    fun saveAll(cookies: Collection<Cookie>) =
        prefs.edit().apply { cookies.forEach { putString(it.key(), "${it.domain}\n$it") } }.apply()

    fun removeAll(cookies: Collection<Cookie>) =
        prefs.edit().apply { cookies.forEach { remove(it.key()) } }.apply()
}
