/*
 * Stand-in for the Tencent X5 WebViewClient (not served): the callbacks this library overrides,
 * forwarded from a system android.webkit.WebViewClient.
 */
package com.tencent.smtt.sdk

import android.graphics.Bitmap
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse

/**
 * wrap turns system page starts, URL overrides and intercepts into these calls with the owning
 * WebView; unlike X5, no other callback reaches a subclass.
 */
open class WebViewClient {
    open fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}

    open fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = false

    open fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        shouldInterceptRequest(view, request?.url?.toString())

    /** Null means the web view loads the resource itself. */
    open fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? = null

    internal fun wrap(owner: WebView) = object : android.webkit.WebViewClient() {
        override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) =
            this@WebViewClient.onPageStarted(owner, url, favicon)

        @Deprecated("system form taking the url")
        override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String): Boolean =
            this@WebViewClient.shouldOverrideUrlLoading(owner, url)

        override fun shouldInterceptRequest(
            view: android.webkit.WebView?, request: android.webkit.WebResourceRequest?
        ): android.webkit.WebResourceResponse? =
            this@WebViewClient.shouldInterceptRequest(owner, request?.let { WebResourceRequest(it.url) })
    }
}
