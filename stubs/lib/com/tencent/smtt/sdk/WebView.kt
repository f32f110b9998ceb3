/*
 * Stand-in for the Tencent X5 WebView (not served): a FrameLayout holding the system
 * android.webkit.WebView, with only the members this library calls. No X5 core is ever loaded,
 * so x5WebViewExtension is always null and pages run on the system core.
 */
package com.tencent.smtt.sdk

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class WebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** The system web view that does the work. */
    val view: android.webkit.WebView = android.webkit.WebView(context).also { addView(it) }

    val settings: WebSettings = WebSettings(view.settings)

    val x5WebViewExtension: Any? = null

    var webViewClient: WebViewClient? = null
        set(value) {
            field = value
            view.webViewClient = value?.wrap(this) ?: android.webkit.WebViewClient()
        }

    open fun loadUrl(url: String) = view.loadUrl(url)

    val url: String? get() = view.url

    companion object {
        /** Extra crash data of the X5 core; there is none on the system core. */
        @JvmStatic
        fun getCrashExtraMessage(context: Context): String? = ""
    }
}
