/*
 * Rewrites each outgoing request before it is sent. The query string becomes fixed client and
 * device fields plus a timestamp, with the original parameters appended after them. The stored
 * token is added as a header. Form bodies are rebuilt on the same builder. Text from the body is
 * gathered only for the log, and any exception while reading it is swallowed.
 */
package com.jalrovik.common.network.interceptor

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.StringUtils
import com.jalrovik.common.network.retrofit.RequestMethod
import com.jalrovik.ble.helper.data.KV
import java.nio.charset.StandardCharsets
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

class OkHttpHeaderInterceptor(var _app: String, var context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val newRequestBuilder = originalRequest.newBuilder()
        val originalUrl = originalRequest.url
        val myUrlBuilder = originalUrl.newBuilder()
        // query(null) drops the original query so the fixed fields come first; for example,
        // ?page=2 ends as ?_platform=app&…&_ts=…&page=2.
        myUrlBuilder
            .query(null)
            .addQueryParameter("_platform", "app")
            .addQueryParameter("_os", "android")
            .addQueryParameter("_os_version", Build.VERSION.RELEASE)
            .addQueryParameter("_model", Build.BRAND+","+Build.MODEL)
            .addQueryParameter("_app_version", AppUtils.getAppVersionName())
            .addQueryParameter("_app", _app)
            .addQueryParameter("_dev_id", DeviceUtils.getUniqueDeviceId())
            .addQueryParameter("_dev_token", "")
            .addQueryParameter("_ts", System.currentTimeMillis().toString())

        // Only a non-empty token is sent; header() replaces any existing access-token value.
        if(!TextUtils.isEmpty(KV.token)){
            newRequestBuilder.header("access-token", KV.token)
        }
        val newUrlString = myUrlBuilder.build().toString()
        var signStrings: String = newUrlString.substring(newUrlString.indexOf("?") + 1)

        val originParamString = originalUrl.encodedQuery
        if (!StringUtils.isEmpty(originParamString)) {
            signStrings = signStrings + "&" + originParamString
        }
        // Called mainly because it swaps the form body on newRequestBuilder; the text it returns
        // is only logged.
        val originatedRequest = originalRequest(originalRequest, newRequestBuilder)
        Log.e("okhttp.OkHttpClient", "originalRequest: originatedRequest:$originatedRequest")

        // 添加原请求参数
        val nameSets = originalUrl.queryParameterNames
        // Each repeated value is kept: ?id=1&id=2 appends both. Names and values are decoded here
        // and re-encoded by addQueryParameter.
        for (name in nameSets) {
            val value = originalUrl.queryParameterValues(name)
            for (eachValue in value) {
                myUrlBuilder.addQueryParameter(name, eachValue)
            }
        }
        // Setting the URL last overwrites the original URL that newBuilder copied.
        newRequestBuilder.url(myUrlBuilder.build())
        return chain.proceed(newRequestBuilder.build())
    }

    /**
     * 获取请求体上传的参数
     */
    private fun originalRequest(
        originalRequest: Request,
        newRequestBuilder: Request.Builder
    ): StringBuilder {
        val postString = StringBuilder()
        try {
            if (RequestMethod.supportBody(originalRequest.method)) {
                var mRequestBody = originalRequest.body
                if (mRequestBody is FormBody) {
                    // Copies each name and value into a new form, so the fields sent are
                    // unchanged.
                    val formBodyBuilder = FormBody.Builder()
                    for (i in 0 until mRequestBody.size) {
                        formBodyBuilder.add(mRequestBody.name(i), mRequestBody.value(i))
                    }
                    mRequestBody = formBodyBuilder.build()
                    // Joins the encoded pairs with &, e.g. a=1&b=2.
                    for (i in 0 until mRequestBody.size) {
                        postString.append(if (postString.length > 0) "&" else "").append(mRequestBody.encodedName(i))
                            .append("=").append(mRequestBody.encodedValue(i));
                    }
                    newRequestBuilder.method(
                        originalRequest.method,
                        formBodyBuilder.build()
                    );
                } else if (mRequestBody is MultipartBody) {
                    // multipart bodies are not read
                } else {
                    // Any other body is written into a buffer and read as UTF-8; a null body
                    // leaves the text empty.
                    val buffer = Buffer()
                    mRequestBody?.writeTo(buffer)
                    postString.append(buffer.readString(StandardCharsets.UTF_8))
                }
            }
        } catch (e: Exception) {
        }
        // After an exception, this holds only what was appended before it, and the builder keeps
        // whatever method and body it had.
        return postString
    }

}
