/*
 * Server addresses. The first is the default base of getLongRetrofit, whose calls pass full URLs;
 * an app sets its own list before use.
 */
package com.jalrovik.common.network.retrofit

object API {
    var URLS: List<String> = listOf("http://localhost/")
}
