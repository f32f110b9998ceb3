/*
 * Stand-in for AndroidAutoSize's AutoSizeCompat (not served): sets the density of the given
 * resources so that the configured screen width (or height) spans sizeInDp dp.
 */
package me.jessyan.autosize

import android.content.res.Resources

object AutoSizeCompat {
    @JvmStatic
    fun autoConvertDensity(resources: Resources, sizeInDp: Float, isBaseOnWidth: Boolean) {
        val config = AutoSizeConfig.getInstance()
        val screen = if (isBaseOnWidth) config.screenWidth else config.screenHeight
        val density = screen / sizeInDp
        val fontScale = if (config.isExcludeFontScale) 1f else Resources.getSystem().configuration.fontScale
        resources.displayMetrics.apply {
            this.density = density
            @Suppress("DEPRECATION")
            scaledDensity = density * fontScale
            densityDpi = (density * 160).toInt()
        }
    }
}
