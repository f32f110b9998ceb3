/*
 * Stand-in for AndroidAutoSize's ScreenUtils (not served): the activity's full screen size.
 */
package me.jessyan.autosize.utils

import android.app.Activity
import android.util.DisplayMetrics

object ScreenUtils {
    /** Width and height in pixels, in the current orientation. */
    @JvmStatic
    fun getScreenSize(activity: Activity): IntArray {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }
}
