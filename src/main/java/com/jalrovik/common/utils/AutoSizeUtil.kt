/*
 * Sets up the AutoSize singleton so that, right before each adaptation, it reads the activity's
 * current screen size and picks a design width by orientation. Landscape uses hDesignWidthInDp
 * (640 by default) and any other orientation uses vDesignWidthInDp (375 by default).
 */
package com.jalrovik.common.utils

import android.app.Activity
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import me.jessyan.autosize.AutoSizeConfig
import me.jessyan.autosize.onAdaptListener
import me.jessyan.autosize.utils.ScreenUtils

class AutoSizeUtil {
    companion object{
        fun initAutoSize(hDesignWidthInDp: Int = 640, vDesignWidthInDp: Int = 375) {
            val autoSizeConfig = AutoSizeConfig.getInstance()
            // The user's system font scale is left out of the adapted text size.
            autoSizeConfig.isExcludeFontScale = true
            autoSizeConfig.onAdaptListener = object : onAdaptListener {
                override fun onAdaptBefore(target: Any, activity: Activity) {
                    // These values are refreshed on every adapt, so after a rotation they reflect
                    // the swapped width and height.
                    autoSizeConfig.screenWidth = ScreenUtils.getScreenSize(activity)[0]
                    autoSizeConfig.screenHeight = ScreenUtils.getScreenSize(activity)[1]
                    autoSizeConfig.designWidthInDp =
                        if (activity.resources.configuration.orientation == ORIENTATION_LANDSCAPE) hDesignWidthInDp else vDesignWidthInDp
                }

                override fun onAdaptAfter(target: Any, activity: Activity) {}
            }
        }
    }
}
