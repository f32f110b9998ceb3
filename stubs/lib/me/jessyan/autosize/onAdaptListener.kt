/*
 * Stand-in for AndroidAutoSize's onAdaptListener (not served): called around each adaptation.
 */
package me.jessyan.autosize

import android.app.Activity

@Suppress("ClassName")
interface onAdaptListener {
    fun onAdaptBefore(target: Any, activity: Activity)
    fun onAdaptAfter(target: Any, activity: Activity)
}
