/*
 * Splits onResume so that initData runs only on the first resume after the view is created, then
 * onShow runs on every resume. onHide runs on every pause.
 */
package com.jalrovik.common.base

import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

/**
 * 加载数据监听
 */
abstract class LazyDataFragment<VM : BaseViewModel, VB : ViewBinding> : BaseFragment<VM, VB>() {

    private var rootView: ViewGroup? = null
    private var isFirstShow = true

    companion object {
        val TAG: String = "LazyFragment"
    }

    override fun onResume() {
        super.onResume()
        if (isFirstShow) {
            initData()
        }
        onShow()
        isFirstShow = false
    }


    abstract fun initData()

    abstract fun onShow()

    override fun onPause() {
        super.onPause()
        onHide()
    }

    abstract fun onHide()

    override fun onDestroyView() {
        super.onDestroyView()
        // The flag is reset so that a recreated view loads its data again.
        isFirstShow = true
    }

}
