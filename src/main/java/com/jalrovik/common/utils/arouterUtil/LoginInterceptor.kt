/*
 * ARouter interceptor registered as "loginCheck" at priority 8. It logs once at init and logs each
 * routed path, then passes every postcard on without any check.
 */
package com.jalrovik.common.utils.arouterUtil

import android.content.Context
import android.util.Log
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.annotation.Interceptor
import com.alibaba.android.arouter.facade.callback.InterceptorCallback
import com.alibaba.android.arouter.facade.template.IInterceptor

@Interceptor(priority = 8, name = "loginCheck")
class LoginInterceptor : IInterceptor {

    val TAG: String = javaClass.name

    override fun init(context: Context?) {
        Log.e(TAG, "init: LoginInterceptor")
    }


    override fun process(postcard: Postcard, callBack: InterceptorCallback) {
        Log.e(TAG, "process: path=" + postcard.path)
        // Because onContinue is called unconditionally, no route is ever blocked or redirected
        // here.
        callBack.onContinue(postcard)
    }

}
