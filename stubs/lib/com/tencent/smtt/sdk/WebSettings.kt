/*
 * Stand-in for the Tencent X5 WebSettings (not served): the settings this library sets, passed to
 * the system android.webkit.WebSettings. App cache and plugins no longer exist in the system
 * web view, so those settings are kept here only.
 */
package com.tencent.smtt.sdk

/**
 * Most properties delegate to the system settings through property references, so reads and writes
 * go straight through; layoutAlgorithm maps by enum name, but its starting value is not pushed to
 * the system settings until first set.
 */
class WebSettings(private val system: android.webkit.WebSettings) {
    enum class LayoutAlgorithm { NORMAL, SINGLE_COLUMN, NARROW_COLUMNS }
    enum class PluginState { ON, ON_DEMAND, OFF }

    var javaScriptEnabled by system::javaScriptEnabled
    var javaScriptCanOpenWindowsAutomatically by system::javaScriptCanOpenWindowsAutomatically
    var allowFileAccess by system::allowFileAccess
    var builtInZoomControls by system::builtInZoomControls
    var useWideViewPort by system::useWideViewPort
    @set:JvmName("domStorage")
    var domStorageEnabled by system::domStorageEnabled
    var cacheMode by system::cacheMode
    var mixedContentMode by system::mixedContentMode
    @Suppress("DEPRECATION")
    var allowUniversalAccessFromFileURLs by system::allowUniversalAccessFromFileURLs
    @Suppress("DEPRECATION")
    var allowFileAccessFromFileURLs by system::allowFileAccessFromFileURLs
    var allowContentAccess by system::allowContentAccess
    @Suppress("DEPRECATION")
    var databaseEnabled by system::databaseEnabled
    var layoutAlgorithm: LayoutAlgorithm = LayoutAlgorithm.NARROW_COLUMNS
        set(value) {
            field = value
            system.layoutAlgorithm = android.webkit.WebSettings.LayoutAlgorithm.valueOf(value.name)
        }
    var pluginState = PluginState.ON_DEMAND
    var appCacheEnabled = false
        private set
    var appCacheMaxSize = 0L
        private set

    fun setSupportZoom(support: Boolean) = system.setSupportZoom(support)
    fun setSupportMultipleWindows(support: Boolean) = system.setSupportMultipleWindows(support)
    fun setDomStorageEnabled(enabled: Boolean) { domStorageEnabled = enabled }
    fun setGeolocationEnabled(enabled: Boolean) = system.setGeolocationEnabled(enabled)
    fun setAppCacheEnabled(enabled: Boolean) { appCacheEnabled = enabled }
    fun setAppCacheMaxSize(size: Long) { appCacheMaxSize = size }

    companion object {
        const val LOAD_NO_CACHE = android.webkit.WebSettings.LOAD_NO_CACHE
    }
}
