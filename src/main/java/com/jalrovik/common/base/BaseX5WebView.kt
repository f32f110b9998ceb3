/*
 * Provides a WebView on the X5 engine that sets its background, installs its own client and
 * applies a fixed set of settings when it is built. The client keeps each clicked link inside this
 * same view and logs page starts and resource requests, while the resources themselves still come
 * from the default handling. After the normal child drawing, drawChild paints a debug overlay with
 * the process id, the core type and the device's make and model, but only when IS_LOG is set,
 * either directly or through openLog.
 */
package com.jalrovik.common.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.os.Process
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.jalrovik.common.R
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * 基于X5内核的WebView，统一初始化常用设置
 */
class BaseX5WebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    //开启调试模式
    var IS_LOG = false

    /**
     * The client is declared above the init block, so it is already built when init assigns it as
     * the webViewClient.
     */
    private val client = object : WebViewClient() {

        /**
         * 获取到的url地址
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.e("hpo", "onPageStarted:url= " + url)
        }

        /**
         * 在当前WebView中加载链接
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.e("hpo", "shouldOverrideUrlLoading:url= $url")
            // The URL is reloaded in this view, and true tells the engine the app has handled it,
            // so the link never goes to an outside browser.
            view.loadUrl(url)
            return true
        }

        // Both overloads only log and then return the default result, so no request is replaced
        // here.
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            Log.e("hpo", "shouldInterceptRequest:url= " + request?.url)
            return super.shouldInterceptRequest(view, request)
        }

        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            Log.e("hpo", "shouldInterceptRequest:str= $url")
            return super.shouldInterceptRequest(view, url)
        }
    }

    init {
        setBackgroundColor(context.getColor(R.color.web_bg))
        //设置通用参数
        webViewClient = client
        // The settings are applied after the client is set, all inside construction, so every
        // instance starts with the same setup.
        initWebViewSettings()
        //设置内部视图可点击
        view.isClickable = true
    }

    var shouldInterceptRequestProxy: ((webView: WebView, webResourceRequest: WebResourceRequest) -> WebResourceResponse?)? =
        null



    /**
     * 初始化WebSettings
     */
    private fun initWebViewSettings() {
        val webSetting = settings
        //如果访问的页面中要与Javascript交互，则webView必须设置支持Javascript
        webSetting.javaScriptEnabled = true
        //支持js打开新窗口
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.allowFileAccess = true
        webSetting.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webSetting.setSupportZoom(true)
        webSetting.builtInZoomControls = true
        //设置是否为自适应屏幕
        webSetting.useWideViewPort = true
        webSetting.setSupportMultipleWindows(true)
        webSetting.setAppCacheEnabled(true)
        //开启DOM storage API 功能
        webSetting.setDomStorageEnabled(true)
        webSetting.setGeolocationEnabled(true)
        // Long.MAX_VALUE puts no size bound on the app cache.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE)
        webSetting.pluginState = WebSettings.PluginState.ON_DEMAND
        // Resources are loaded from the network and not from the HTTP cache.
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE //不开启缓存机制
        // The mixedContentMode setting exists only from Lollipop on, so the guard keeps older
        // devices from hitting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.mixedContentMode = 0
        }
        // File URLs may still be loaded through allowFileAccess, but their scripts cannot read
        // other files or cross-origin content.
        webSetting.allowUniversalAccessFromFileURLs = false
        webSetting.allowFileAccessFromFileURLs = false
        webSetting.allowContentAccess = true //开启内置访问权限
        webSetting.allowFileAccess = true //开启内置访问权限
        webSetting.setAppCacheEnabled(true)
        webSetting.databaseEnabled = true
        webSetting.domStorageEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
    }


    /**
     * 调试模式下在页面上绘制进程号、内核类型与设备信息
     */
    override fun drawChild(canvas: Canvas, child: View?, drawingTime: Long): Boolean {
        // Children are drawn first, so the overlay lands on top of the page.
        val ret = super.drawChild(canvas, child, drawingTime)
        if (IS_LOG) {
            // save and restore keep any canvas state this overlay changes from leaking into later
            // drawing.
            canvas.save()
            val paint = Paint()
            paint.color = 0x7fff0000
            paint.textSize = 24f
            paint.isAntiAlias = true
            // A non-null extension means the X5 core is in use, so its version is shown; otherwise
            // the system core is named. The lines sit 50px apart at text size 24, at y = 50, 100,
            // 150 and 200.
            if (x5WebViewExtension != null) {
                canvas.drawText("${context.packageName}-pid:${Process.myPid()}", 10f, 50f, paint)
                canvas.drawText("X5  Core:${QbSdk.getTbsVersion(context)}", 10f, 100f, paint)
            } else {
                canvas.drawText("${context.packageName}-pid:${Process.myPid()}", 10f, 50f, paint)
                canvas.drawText("Sys Core", 10f, 100f, paint)
            }
            canvas.drawText(Build.MANUFACTURER, 10f, 150f, paint)
            canvas.drawText(Build.MODEL, 10f, 200f, paint)
            canvas.restore()
        }
        return ret
    }

    fun openLog() {
        IS_LOG = true
    }
}
