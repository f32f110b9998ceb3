/*
 * Stand-in for AndroidAutoSize's AutoSizeConfig (not served): the adaptation settings this library
 * reads and writes. init registers a lifecycle callback that, before each activity is created,
 * runs the adapt listener and converts the activity's density to the design width.
 */
package me.jessyan.autosize

import android.app.Activity
import android.app.Application
import android.content.res.Resources
import android.os.Bundle

class AutoSizeConfig private constructor() {
    var isExcludeFontScale = false
    var onAdaptListener: onAdaptListener? = null
    var screenWidth = Resources.getSystem().displayMetrics.widthPixels
    var screenHeight = Resources.getSystem().displayMetrics.heightPixels
    var designWidthInDp = 360

    fun init(application: Application): AutoSizeConfig = apply {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
                onAdaptListener?.onAdaptBefore(activity, activity)
                AutoSizeCompat.autoConvertDensity(activity.resources, designWidthInDp.toFloat(), true)
                onAdaptListener?.onAdaptAfter(activity, activity)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private val instance = AutoSizeConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
