package com.jalrovik.common.network.file

import android.text.TextUtils
import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.ToastUtils
import com.jalrovik.common.network.retrofit.API
import com.jalrovik.common.network.retrofit.BaseApi
import com.jalrovik.common.network.retrofit.XRetrofit
import com.kongzue.dialogx.dialogs.WaitDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okio.buffer
import okio.sink
import retrofit2.Retrofit
import retrofit2.create
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

class FileDownload {
    companion object {
        private const val TAG = "FileDownload"

        var formatter: DecimalFormat = DecimalFormat("#.##")

        /**
         * 生成文件名
         */
         var generateFileName: (String) -> String = { url ->
            url.split("/").last()
        }

        /**
         * 多文件下载
         * @param fileParams 文件参数列表
         * @param generateFileName Url - fileName 策略
         * @param success 下载成功回调
         */
        fun download(scope:CoroutineScope,fileParams: List<FileParams>,generateFileName: (String) -> String = Companion.generateFileName, success: (List<String>) -> Unit) {
            scope.launch {
                //初始化 api
                val okHttpClient: OkHttpClient.Builder = OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                val retrofit = Retrofit.Builder().baseUrl(API.URLS[0]).client(okHttpClient.build()).build()
                val api = retrofit.create<BaseApi>()
                //开始下载文件
                val list = fileParams.map { item ->
                    async(Dispatchers.IO) {
                        downSingle(api, item.url, item.path, generateFileName)
                    }
                }.awaitAll() as List<String>
                //是否所有文件下载完成
               val fail = fileParams.filterNot {param ->
                   list.firstOrNull {path ->
                       TextUtils.equals(param.path+ File.separator+ generateFileName(param.url),path)
                   } != null
               }
                if (fail.isEmpty()){
                    ToastUtils.showShort("下载成功")
                    success.invoke(list)
                }else{
                    ToastUtils.showShort("下载失败")
                }
            }
        }

         suspend fun downSingle(api: BaseApi?, url: String, path: String, generateFileName: (String) -> String = Companion.generateFileName): String? {
            val call = api?.get(url)
            return call?.let {
                if (it.isSuccessful) {
                    FileUtils.createOrExistsFile(path + File.separator + generateFileName(url))
                    val file = File(path, generateFileName(url))
                    val sink = file.sink().buffer()
                    val source = it.body()?.source() ?: return null
                    sink.writeAll(source)
                    sink.close()
                    file.path
                }else{
                    null
                }
            }
        }

        suspend fun downloadProgress(api: BaseApi, url: String, path: String, generateFileName: (String) -> String = Companion.generateFileName): Flow<DownloadResult> {
            return callbackFlow  {
                withContext(Dispatchers.IO) {
                    try {
                        val body = api.downloadFile(url)
                        val totalSize = body.contentLength()
                        val inputStream = body.byteStream()
                        val file = File(path, generateFileName(url))
                        val outputStream = FileOutputStream(file)
                        var bytesRead: Int
                        var totalBytesRead = 0L
                        val buffer = ByteArray(8192)
                        val bufferedInputStream = BufferedInputStream(inputStream, buffer.size)
                        while (bufferedInputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead
                            Log.e(TAG,"downloadProgress: ${totalBytesRead/(totalSize.toFloat())}--${totalBytesRead}---$totalSize")
                            // 按 formatter 的精度取整进度
                            var currentP = totalBytesRead/(totalSize.toFloat())
                            currentP = formatter.format(currentP).toFloat()
                            trySend(DownloadResult.progress(totalBytesRead, totalSize, currentP))
                        }
                        bufferedInputStream.close()
                        outputStream.close()
                        inputStream.close()
                        delay(1000)
                        trySend(DownloadResult.success(file))
                        this@callbackFlow.close()
                    } catch (e: Exception) {
                        trySend(DownloadResult.failure(e))
                        this@callbackFlow.close()
                    }
                }
                awaitClose {}
            }
        }

        suspend fun downloadTest(url: String, path: String = PathUtils.getExternalAppDownloadPath(), generateFileName: (String) -> String = Companion.generateFileName) {
            flow {
                try {
                    val api = XRetrofit.instance.getLongRetrofit().create<BaseApi>()
                    val body = api.downloadFile(url)
                    val totalSize = body.contentLength()
                    val inputStream = body.byteStream()
                    val file = File(path, generateFileName(url))
                    val outputStream = FileOutputStream(file)
                    var bytesRead: Int
                    var totalBytesRead = 0L
                    val buffer = ByteArray(8192)
                    val bufferedInputStream = BufferedInputStream(inputStream, buffer.size)
                    while (bufferedInputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead
                        Log.e(TAG,"downloadProgress: ${totalBytesRead/(totalSize.toFloat())}--${totalBytesRead}---$totalSize")
                        val currentP = (totalBytesRead/(totalSize.toFloat()))
                        if ((currentP*100).toInt() % 10 == 0 ){
                            emit(DownloadResult.progress(totalBytesRead, totalSize, currentP))
                        }
                    }
                    bufferedInputStream.close()
                    outputStream.close()
                    inputStream.close()
                    emit(DownloadResult.success(file))
                } catch (e: Exception) {
                    emit(DownloadResult.failure(e))
                }
            }.flowOn(Dispatchers.IO).conflate().collect() {
                if (it.isFailure) {
                    WaitDialog.show("下载失败")
                } else {
                    if (it.isLoading) {
                        val pro = (it.value as DownloadResult.Progress).progress
                        WaitDialog.show("${(pro*100).toInt()}%",pro)
                    } else {
                        WaitDialog.show("下载完成")
                        val file = it.value as File
                        AppUtils.installApp(file)
                        WaitDialog.dismiss()
                    }
                }
            }
        }
    }
}
