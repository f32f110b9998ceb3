/*
 * Test screen reached through an ARouter path. It shows the injected account and pwd, and a tap
 * anywhere navigates to the login route.
 */
package com.jalrovik.common.test

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.jalrovik.common.base.BaseActivity
import com.jalrovik.common.databinding.ActivityArouterTestBinding

@Route(path = "/test/arouter_test")
class ArouterTestActivity : BaseActivity<ArouterTestViewModel, ActivityArouterTestBinding>() {

    /**
     * A plain field the generated injector can assign; the default stays when no extra is passed.
     */
    @JvmField
    @Autowired
    var pwd: Int = 0

    @JvmField
    @Autowired
    var account = ""

    override fun initView() {
        vb.root.setOnClickListener {
            ARouter.getInstance().build("/vkson/login").navigation()
        }
        vb.testAcc.text = account
        vb.testPwd.text = pwd.toString()
    }
}
