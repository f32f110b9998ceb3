/*
 * Application base that keeps itself in app for code without a context, and starts the services
 * the library uses: the util library, MMKV storage, ARouter routing, DialogX dialogs and AutoSize
 * adaptation. Bugly is left to the app, which alone has its app id (BuglyUtil.init).
 */
package com.jalrovik.common.base

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.jalrovik.common.utils.AutoSizeUtil
import com.kongzue.dialogx.DialogX
import com.jalrovik.common.utils.arouterUtil.Router
import com.tencent.mmkv.MMKV
import me.jessyan.autosize.AutoSizeConfig

open class BaseApplication : Application() {
    companion object {
        lateinit var app: BaseApplication
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        Utils.init(this)
        MMKV.initialize(this)
        Router.init(this)
        DialogX.init(this)
        AutoSizeConfig.getInstance().init(this)
        AutoSizeUtil.initAutoSize()
    }
}
