/*
 * Provides one shared Retrofit setup and turns suspend calls that return ResponseData into
 * nullable results with UI side effects. init must run before retrofit is read. getLongRetrofit
 * builds a separate instance on XOkhttp.getLongClient(). request launches in a scope, can show a wait
 * dialog, calls commonRequest with a toast as the error callback, and passes non-null data to
 * resp. commonRequest runs the call on IO and reports failures on Main.
 */
package com.jalrovik.common.network.retrofit

import android.content.Context
import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.GsonUtils
import com.jalrovik.common.ext.showToast
import com.jalrovik.common.network.client.XOkhttp
import com.jalrovik.common.utils.arouterUtil.Router
import com.kongzue.dialogx.dialogs.WaitDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class XRetrofit private constructor() {

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var retrofit: Retrofit
    val ERROR = "网络异常"

    fun init(_app: String, context: Context, baseUrl: String) {
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(XOkhttp.getClient(_app, context))
            .addConverterFactory(GsonConverterFactory.create(GsonUtils.getGson()))
            .build()
    }

    /**
     * Unlike init, no Gson converter is added, so service methods need types Retrofit handles
     * without one, such as ResponseBody.
     */
    fun getLongRetrofit(baseUrl: String = API.URLS[0]): Retrofit {
        return Retrofit
            .Builder()
            .baseUrl(baseUrl)
            .client(XOkhttp.getLongClient())
            .build()
    }

    /**
     * @param scope CoroutineScope 协程实例
     * @param req CoroutineScope 请求
     * @param resp Function1<T, Unit> 响应回调数据
     * @param isShowLoading Boolean 是否显示加载loading
     */
    fun<T> request(
        scope: CoroutineScope = GlobalScope,
        req: suspend CoroutineScope.() -> ResponseData<T>,
        resp: (T) -> Unit,
        isShowLoading: Boolean = false
    ) {
        scope.launch {
            // Exceptions from the dialog or resp are swallowed here, so the dismiss below still
            // runs.
            runCatching {
                if (isShowLoading) WaitDialog.show("")
                (commonRequest(req) { msg->
                    showToast(msg)
                })?.also {
                    resp(it)
                }
            }
            if (isShowLoading) WaitDialog.dismiss()
        }
    }

    /**
     * @param req CoroutineScope 请求
     * @param error Function1<String?, Unit> 失败回调
     * @return (T)?
     */
    suspend fun<T> commonRequest(
        req: suspend CoroutineScope.() -> ResponseData<T>,
        error: ((String?) -> Unit)? = null
    ): T? {
        return withContext(Dispatchers.IO) {
            runCatching {
                val res = req()
                // Success is a string-prefix test: "200" and "20000" pass, while "400" or a null
                // code fail.
                if(res.code?.startsWith("2") == true){
                    (res.data ?: Any()) as T
                }else{
                    Log.e(TAG, "requestAsync: ${res}")
                    // For this code, logout runs and login opens, and then the error callback
                    // still fires.
                    if(res.code == "40000401"){
                        Router.go("/provider/logout")
                        withContext(Dispatchers.Main) {
                            Router.go("/page/login", true)
                        }
                    }
                    error?.also {
                        withContext(Dispatchers.Main) {
                            it(res.msg)
                        }
                    }
                    // A null result makes request skip resp; a success with null data returns a
                    // non-null placeholder instead.
                    null
                }

            }.getOrElse { t ->
                Log.e(TAG, "requestAsync: ", t)
                error?.also {
                    withContext(Dispatchers.Main) {
                        // Debug builds show the raw exception message, and release builds show
                        // ERROR.
                        it(if (AppUtils.isAppDebug()) t.message else ERROR)
                    }
                }
                null
            }
        }
    }

    private object SingletonHolder {
        val holder = XRetrofit()
    }

    companion object {
        val TAG = XRetrofit::class.java.name
        /**
         * Makes instance a static field for Java callers.
         */
        @JvmField
        val instance: XRetrofit = SingletonHolder.holder
    }
}
