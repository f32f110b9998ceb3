/*
 * Stand-in for the Tencent X5 QbSdk (not served): no X5 core is installed, so its version is 0.
 */
package com.tencent.smtt.sdk

import android.content.Context

object QbSdk {
    @JvmStatic
    fun getTbsVersion(context: Context): Int = 0
}
