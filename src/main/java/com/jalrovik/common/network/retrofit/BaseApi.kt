/*
 * Declares Retrofit suspend calls to any URL given at call time: one returns the full Response
 * with a raw body, the other streams a download body without buffering it in memory.
 */
package com.jalrovik.common.network.retrofit

import androidx.annotation.Keep
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

@Keep
interface BaseApi {

    @GET
    suspend fun get(@Url url: String): Response<ResponseBody>?

    /**
     * 下载
     */
    @Streaming
    @GET
    suspend fun downloadFile(@Url fileUrl: String?): ResponseBody

}
