/*
 * Starts Bugly crash reporting with a strategy whose callback adds extra data to each crash
 * report. That data is a map holding the X5 WebView crash message under the key x5crashInfo, plus
 * a fixed UTF-8 byte payload. The callback is set on the strategy first because initCrashReport
 * receives the strategy as it stands at that call.
 */
package com.jalrovik.common.utils

import android.content.Context
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.WebView
import java.util.LinkedHashMap

class BuglyUtil {
    companion object{
        fun init(context: Context, appId:String, isDebug:Boolean){
            val strategy = CrashReport.UserStrategy(context)
            strategy.setCrashHandleCallback(object : CrashReport.CrashHandleCallback() {
                override fun onCrashHandleStart(
                    crashType: Int, errorType: String?,
                    errorMessage: String?, errorStack: String?
                ): Map<String, String> {
                    // return x5 crash extra message
                    val map: MutableMap<String, String> = LinkedHashMap()
                    // This is called while the crash is being handled, so the message reflects the
                    // WebView's state at that moment.
                    val x5CrashInfo: String = WebView.getCrashExtraMessage(context)!!
                    map["x5crashInfo"] = x5CrashInfo
                    return map
                }

                override fun onCrashHandleStart2GetExtraDatas(
                    crashType: Int, errorType: String?,
                    errorMessage: String?, errorStack: String?
                ): ByteArray? {
                    // If encoding throws, the method returns null, so no extra bytes are attached.
                    try {
                        return "Extra data.".toByteArray(charset("UTF-8"))
                    } catch (e: Exception) {
                        return null
                    }
                }
            })
            // isDebug is passed straight through as Bugly's debug flag.
            CrashReport.initCrashReport(context, appId, isDebug,strategy)
        }
    }
}
