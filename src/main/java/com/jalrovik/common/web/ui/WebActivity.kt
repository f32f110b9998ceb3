/*
 * Web page screen at the route /web/web_activity: shows the page given by the url extra in a
 * BaseX5WebView placed in the screen's content frame.
 */
package com.jalrovik.common.web.ui

import com.alibaba.android.arouter.facade.annotation.Route
import com.jalrovik.common.base.BaseActivity
import com.jalrovik.common.base.BaseViewModel
import com.jalrovik.common.databinding.ActivityWebLayoutBinding
import com.jalrovik.common.databinding.FragmentWebLayoutBinding

@Route(path = "/web/web_activity")
class WebActivity : BaseActivity<BaseViewModel, ActivityWebLayoutBinding>() {

    lateinit var web: FragmentWebLayoutBinding

    override fun initView() {
        web = FragmentWebLayoutBinding.inflate(layoutInflater, vb.contentFr, true)
        intent.getStringExtra("url")?.let { web.webView.loadUrl(it) }
    }
}
