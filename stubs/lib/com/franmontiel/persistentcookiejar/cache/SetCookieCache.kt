/*
 * Stand-in for PersistentCookieJar's SetCookieCache (not served): the cookies in memory, where a
 * new cookie replaces the one with the same name, domain and path.
 */
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache : Iterable<Cookie> {
    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(newCookies: Collection<Cookie>) = newCookies.forEach { cookies[it.key()] = it }

    fun removeAll(old: Collection<Cookie>) = old.forEach { cookies.remove(it.key()) }

    override fun iterator() = cookies.values.toList().iterator()
}

internal fun Cookie.key() = "${name}|${domain}|${path}|${secure}|${hostOnly}"
