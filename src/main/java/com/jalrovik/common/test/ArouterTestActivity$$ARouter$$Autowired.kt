/*
 * Copies pwd and account from the activity's launching intent into its fields, and keeps the
 * current values whenever an extra is absent.
 */
package com.jalrovik.common.test

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

class `ArouterTestActivity$$ARouter$$Autowired` : ISyringe {
    private var serializationService: SerializationService? = null
    override fun inject(target: Any) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        val substitute = target as ArouterTestActivity
        substitute.pwd = substitute.intent.getIntExtra("pwd", substitute.pwd)
        // getString needs the Bundle itself, so a null extras keeps the existing account.
        substitute.account = if (substitute.intent.extras == null) substitute.account else
            substitute.intent.extras!!.getString("account", substitute.account)
    }
}
