/*
 * Base screen for activities that pairs a lazily inflated view binding with a lazily created view
 * model. onCreate runs a fixed sequence: it applies the base theme, sets up transparent status and
 * navigation bars, sets the binding's root as content, lets ARouter inject fields, wires the
 * optional title bar, and then calls the subclass hooks initView and onBindViewClick. getResources
 * is overridden so main-thread lookups use the AutoSize design width and a font scale pinned to 1.
 */
package com.jalrovik.common.base

import android.os.Bundle
import android.os.Looper
import android.content.res.Resources
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.BarUtils
import com.jalrovik.common.R
import com.jalrovik.common.ext.clickNoRepeat
import com.jalrovik.common.ext.createViewModel
import com.jalrovik.common.ext.inflateBinding

import me.jessyan.autosize.AutoSizeCompat
import me.jessyan.autosize.AutoSizeConfig

abstract class BaseActivity<VM : BaseViewModel, VB : ViewBinding> : AppCompatActivity() {
    /**
     * First read in onCreate through setContentView. The vm property below is likewise created
     * only when first read.
     */
    protected val vb: VB by lazy { inflateBinding(this) }
    protected val vm: VM by lazy { createViewModel(this) }

    var titleTv: TextView? = null
    var back: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_base_page)
        setTransStatusBar()
        setContentView(vb.root)
        ARouter.getInstance().inject(this)
        // This runs after setContentView, so the title views exist in the inflated layout. It also
        // runs after inject, so routed fields are set before initView uses them.
        initTitle()
        initView()
        onBindViewClick()
    }

    protected open fun initTitle() {
        try {
            // A layout without these ids leaves the fields null, and any exception during lookup
            // is swallowed.
            back = vb.root.findViewById(R.id.fl_back)
            titleTv = vb.root.findViewById(R.id.tv_title)
            back?.clickNoRepeat { finish() }
        } catch (e: Exception) {
        }
    }

    protected abstract fun initView()

    open fun setTransStatusBar() {
        BarUtils.transparentStatusBar(this)
        BarUtils.setStatusBarLightMode(this, false)
        BarUtils.setNavBarLightMode(this, false)
    }

    open fun onBindViewClick() {}

    override fun getResources(): Resources {
        val resources = super.getResources()
        // Only main-thread calls get the density adaptation and the fixed font scale. Calls from
        // other threads receive the resources unchanged.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            AutoSizeCompat.autoConvertDensity(
                resources,
                AutoSizeConfig.getInstance().designWidthInDp.toFloat(),
                true
            )

            val configuration = resources.configuration
            // For example, a system font scale of 1.3 is reset to 1 and the resources of a new
            // configuration context are returned, so sp-sized text ignores the user's font size
            // setting.
            if (configuration.fontScale != 1f) {
                configuration.fontScale = 1f
                val context = createConfigurationContext(configuration)
                return context.resources
            }
        }
        return resources
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
