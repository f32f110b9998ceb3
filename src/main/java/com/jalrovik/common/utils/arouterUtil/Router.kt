/*
 * Wraps ARouter in two static helpers: init configures it once for the app, turning on logging and
 * debug mode only in debug builds. go turns a URL into a route, can close older activities,
 * navigates, and returns a result map when the target is an Xprovider.
 */
package com.jalrovik.common.utils.arouterUtil

import android.app.Application
import android.net.Uri
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Router {
    companion object {
        //通过全局的app去初始化ARouter
        fun init(app: Application) {
            // 它必须被初始化
            if (AppUtils.isAppDebug()) {
                // Prints all logs
                ARouter.openLog()
                // Turns on debugging mode
                ARouter.openDebug()
            }
            ARouter.init(app)
        }

        fun go(url: String, isCloseAll: Boolean = false): Map<String, Any>? {
            val coroutineScope = CoroutineScope(Dispatchers.Main)
            var uri: Uri = Uri.parse(url)
            //如果是以http或https开头的，需要特殊处理一下，把url跳转地址放到url参数内
            if (uri.scheme?.startsWith("http") == true) {
                uri = Uri.parse("native://vkson/web/web_activity")
                uri = uri.buildUpon().appendQueryParameter("url", url).build()
            } else if (uri.scheme?.startsWith("https") == true) {
                uri = Uri.parse("native://vkson/web/web_activity")
                uri = uri.buildUpon().appendQueryParameter("url", url).build()
            }
            //需要关闭除最新页面外的所有页面
            if (isCloseAll) {
                // The launch does not block, so the navigation below starts first. The 300 ms
                // delay then gives the new activity time to appear before all other activities are
                // finished.
                coroutineScope.launch {
                    withContext(Dispatchers.IO) {
                        delay(300)
                    }
                    ActivityUtils.finishAllActivitiesExceptNewest()
                    this.cancel()
                }
            }
            val navigation = ARouter.getInstance().build(uri).navigation()
            if (navigation is Xprovider) {
                return navigation.result()
            }
            // Activities and any other non-Xprovider targets yield null.
            return null
        }
    }
}
