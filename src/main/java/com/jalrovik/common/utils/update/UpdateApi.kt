/*
 * Retrofit endpoint that fetches the app's version configuration wrapped in ResponseData. Keep
 * stops shrinking from renaming VersionInfoResult, so its fields can still be mapped from the
 * response.
 */
package com.jalrovik.common.utils.update

import androidx.annotation.Keep
import com.jalrovik.common.network.retrofit.ResponseData
import java.io.Serializable
import retrofit2.http.GET

interface UpdateApi {
    @GET("/api/v1/system/version-config")
    suspend fun getVersionInfo(): ResponseData<VersionInfoResult>

    @Keep
    data class VersionInfoResult(
        var latestVersion: Int,  //最新的版本号
        var forceUpdateVersion: Int,  //强制更新版本号
        var versionDesc: String,  //版本描述
        var downloadUrl: String,
        var packageSize: String,
        var latestVersionName: String,
    ) : Serializable
}
