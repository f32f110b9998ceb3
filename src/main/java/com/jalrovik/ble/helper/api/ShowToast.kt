/*
 * Function object that shows the given message as a long-duration toast.
 */
package com.jalrovik.ble.helper.api

import com.blankj.utilcode.util.ToastUtils

object ShowToast : (String) -> Unit {
    override fun invoke(msg: String) {
        ToastUtils.showLong(msg)
    }
}
