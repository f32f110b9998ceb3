/*
 * Checks a server version record against the installed app's version code and, when a newer build
 * exists, shows an update dialog whose button downloads the APK and starts its installation.
 * checkUpdate fetches the record on the IO dispatcher, then builds the dialog on the main thread.
 * The dialog's button hands the download URL to downLoadProgress, which collects a progress flow
 * and drives a WaitDialog until it can install the file. downLoad is a variant that shows only a
 * status message instead of a percentage. Each function launches its own main-thread scope.
 */
package com.jalrovik.common.utils.update

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.ToastUtils
import com.jalrovik.common.R
import com.jalrovik.common.ext.clickNoRepeat
import com.jalrovik.common.network.file.DownloadResult
import com.jalrovik.common.network.file.FileDownload
import com.jalrovik.common.network.retrofit.BaseApi
import com.jalrovik.common.network.retrofit.XRetrofit
import com.kongzue.dialogx.dialogs.CustomDialog
import com.kongzue.dialogx.dialogs.WaitDialog
import com.kongzue.dialogx.interfaces.OnBindView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateUtil {
    companion object {

        /**
         * The Retrofit service is built lazily on first access and then reused by every later
         * check.
         */
        val api by lazy { XRetrofit.instance.retrofit.create(UpdateApi::class.java) }

        fun checkUpdate() {
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    // A null result from commonRequest skips the rest of the version check, so no
                    // dialog appears.
                    XRetrofit.instance.commonRequest({
                        api.getVersionInfo()
                    })
                }?.let { versionItem ->
                    if (versionItem.latestVersion > AppUtils.getAppVersionCode()) {
                        // Forced when the installed code is at or below the force threshold: with
                        // installed 5 and latest 7, a threshold of 5 forces the update, but a
                        // threshold of 4 leaves it optional.
                        val isForce = versionItem.forceUpdateVersion >= AppUtils.getAppVersionCode()
                        CustomDialog.show(object : OnBindView<CustomDialog>(R.layout.layout_update_dialog) {
                            override fun onBind(dialog: CustomDialog, v: View) {
                                val title_tv = v.findViewById<TextView>(R.id.tv_title)
                                val info_tv = v.findViewById<TextView>(R.id.tv_update_info)
                                val update_btn = v.findViewById<TextView>(R.id.btn_update)
                                val close_ll = v.findViewById<LinearLayout>(R.id.ll_close)

                                title_tv.text = "是否升级到" + versionItem.latestVersionName
                                info_tv.text = versionItem.versionDesc
                                update_btn.clickNoRepeat {
                                    downLoadProgress(versionItem.downloadUrl)
                                }
                                // A forced update hides the close control, and setCancelable below
                                // also blocks dismissing the dialog any other way.
                                if (isForce) {
                                    close_ll.visibility = View.GONE
                                } else {
                                    close_ll.visibility = View.VISIBLE
                                    close_ll.clickNoRepeat {
                                        dialog.dismiss()
                                    }
                                }
                            }
                        }).apply {
                            setMaskColor(ownActivity.getColor(R.color.dialog_mask))
                            setCancelable(!isForce)
                        }
                    }
                }
                // Cancelling the scope ends this coroutine once the dialog is shown; the dialog's
                // click handlers keep working without it.
                cancel()
            }
        }

        fun downLoad(url: String) {
            CoroutineScope(Dispatchers.Main).launch {
                WaitDialog.show("下载中...")
                val path = withContext(Dispatchers.IO) {
                    // Uses the long-timeout Retrofit and saves to the app's external download
                    // directory, naming the file from the current milliseconds plus ".apk".
                    FileDownload.downSingle(
                        XRetrofit.instance.getLongRetrofit().create(BaseApi::class.java),
                        url, PathUtils.getExternalAppDownloadPath()
                    ) { System.currentTimeMillis().toString() + ".apk" }
                }
                // A null path means the download produced no file, so the wait dialog is closed
                // and no install is attempted.
                if (path == null) {
                    WaitDialog.dismiss()
                    return@launch
                }
                WaitDialog.show("下载完成，安装中...")
                AppUtils.installApp(File(path))
                WaitDialog.dismiss()
                cancel()
            }
        }

        fun downLoadProgress(url: String) {
            CoroutineScope(Dispatchers.Main).launch {
                // distinctUntilChanged drops consecutive equal results, so the wait dialog is not
                // redrawn for a repeated progress value.
                FileDownload.downloadProgress(
                    XRetrofit.instance.getLongRetrofit().create(BaseApi::class.java),
                    url, PathUtils.getExternalAppDownloadPath()
                ) { System.currentTimeMillis().toString() + ".apk" }.distinctUntilChanged()
                    .collect {
                        if (it.isFailure) {
                            WaitDialog.dismiss()
                            ToastUtils.showShort("下载失败")
                        } else if (it.isLoading) {
                            // Progress is a fraction: 0.375 becomes 37.5, which is truncated to
                            // "下载中37%", and the raw fraction is also passed to the dialog's
                            // progress indicator.
                            val progress = (it.value as DownloadResult.Progress).progress
                            WaitDialog.show("下载中" + (progress * 100).toInt() + "%", progress)
                        } else {
                            // A result that is neither failure nor loading holds the downloaded
                            // APK file.
                            AppUtils.installApp(it.value as File)
                            WaitDialog.dismiss()
                        }
                    }
                // Runs after the flow completes and cancels this coroutine's scope.
                cancel()
            }
        }

    }
}
