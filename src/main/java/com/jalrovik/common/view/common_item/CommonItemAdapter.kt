/*
 * Binds each ItemCommonItem to a row, filling the label and an optional icon, and, depending on
 * type, showing a button or a next arrow.
 */
package com.jalrovik.common.view.common_item

import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jalrovik.common.R

class CommonItemAdapter(@LayoutRes private val layoutResId: Int) :
    BaseQuickAdapter<ItemCommonItem, BaseViewHolder>(layoutResId) {
    /**
     * Registers the button so that taps on it reach the item-child click listener rather than only
     * the row click.
     */
    init { addChildClickViewIds(R.id.item_click) }

    override fun convert(holder: BaseViewHolder, item: ItemCommonItem) {
        holder.getView<TextView>(R.id.item_name).text = item.label
        val clickView = holder.getView<TextView>(R.id.item_click)
        // type 0 shows a clickable button, type 1 shows a "next" arrow
        clickView.isVisible = item.type == 0
        if (item.type == 0) {
            clickView.text = item.clickName
            // When enable is false, the button stays visible but ignores taps.
            clickView.isEnabled = item.enable
            clickView.background = context.getDrawable(R.drawable.ripple_btn_press)
        }
        val iv = holder.getView<ImageView>(R.id.item_iv)
        // A null drawable id hides the icon; otherwise the resource is shown.
        if (item.iv == null) {
            iv.isVisible = false
        } else {
            iv.isVisible = true
            iv.setImageResource(item.iv!!)
        }
        val nextView = holder.getView<ImageView>(R.id.iv_next)
        nextView.isVisible = item.type == 1

    }

}
