/*
 * Holds one row's data: label, optional drawable, button text, enabled flag and display type.
 */
package com.jalrovik.common.view.common_item

import androidx.annotation.DrawableRes

data class ItemCommonItem(
    var key: String,
    @DrawableRes var iv: Int?,
    var label: String,
    var clickName: String,
    var path: String,
    var enable: Boolean = true,
    var type: Int = 0,
)
