/*
 * Shows a vertical RecyclerView of ItemCommonItem rows and routes their clicks to callbacks. The
 * layout is inflated in init, but the adapter exists only once initData runs, which sets the
 * listeners, gives the data and attaches it.
 */
package com.jalrovik.common.view.common_item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalrovik.common.R
import com.jalrovik.common.databinding.CommonItemListviewLayoutBinding

class CommonItemListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {


    var binding: CommonItemListviewLayoutBinding
    /**
     * Set by initData; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: CommonItemAdapter

    init {
        binding = CommonItemListviewLayoutBinding.inflate(LayoutInflater.from(context), this, true)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /**
     * Each call builds a new adapter, so earlier listeners and data are replaced.
     */
    fun initData(
        data: MutableList<ItemCommonItem>?,
        childClick: ((ItemCommonItem) -> Unit)? = null,
        itemClick: ((ItemCommonItem) -> Unit)? = null
    ) {
        adapter = CommonItemAdapter(R.layout.item_common_item_layout).apply {
            itemClick?.let { click ->
                setOnItemClickListener { _, _, i ->
                    click(this@CommonItemListView.adapter.data[i])
                }
            }
            childClick?.let { click ->
                setOnItemChildClickListener { _, view, i ->
                    when (view.id) {
                        // Only taps on the item_click view reach childClick; i is the row's
                        // position in the adapter data.
                        R.id.item_click -> click(this@CommonItemListView.adapter.data[i])
                    }

                }
            }
        }
        adapter.setNewInstance(data)
        binding.recyclerView.adapter = adapter
    }
}
