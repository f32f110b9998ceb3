/*
 * A headless Fragment that requests runtime permissions when it is attached and reports the
 * outcome through callbacks. The caller must set permissions and succeed before attaching it,
 * because onAttach reads permissions and the result handler may call succeed. onAttach registers
 * the launcher, skips permissions that are already granted and requests the rest. If every result
 * is granted, succeed runs; if any denied permission can still show a rationale, every key is
 * requested again. Otherwise failed receives the permanently denied ones, and the fragment removes
 * itself before either callback.
 */
package com.jalrovik.common.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.Utils
import com.jalrovik.common.R
import com.jalrovik.common.utils.dialog.CommonDialogContent

/**
 * 申请权限的Fragment
 */
class PermissionFra : Fragment() {
    companion object {
        val TAG = "PermissionFra"

        /**
         * Maps a permission to the label shown in the settings dialog. Several permissions share
         * one label, which is why the failure handler removes duplicates.
         */
        var mapPermissions: Map<String, String> = mapOf(
            Manifest.permission.CAMERA to "相机",
            Manifest.permission.ACCESS_FINE_LOCATION to "定位",
            Manifest.permission.ACCESS_COARSE_LOCATION to "定位",
            Manifest.permission.BLUETOOTH_ADMIN to "蓝牙",
            Manifest.permission.BLUETOOTH_SCAN to "蓝牙",
            Manifest.permission.BLUETOOTH_CONNECT to "蓝牙",
            Manifest.permission.BLUETOOTH_ADVERTISE to "蓝牙",
        )
    }

    /**
     * This is the default failure handler, and callers may replace it. For example, if FINE and
     * COARSE location are both denied, each maps to 定位, and distinct leaves a single 定位 in the
     * joined message.
     */
    var failed: (Array<String>) -> Unit =  {
        showOpenAppSettingDialog(requireContext(),it.map { mapItem->
            Log.e(TAG, "PermissionFra : failed" + mapItem)
            mapPermissions[mapItem].orEmpty()
        }.distinct().filter {
            !TextUtils.isEmpty(it)
        }.joinToString())
    }

    //申请成功后
    lateinit var succeed: () -> Unit

    //注册权限申请Launcher
    private lateinit var permissionRequest: ActivityResultLauncher<Array<String>>

    lateinit var permissions: Array<String>

    /**
     * The launcher is registered here because registerForActivityResult has to be called before
     * the fragment is created.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A fragment the system rebuilt after recreating the activity has neither permissions nor
        // callbacks, so it leaves instead of requesting.
        if (!this::permissions.isInitialized) return remove()
        //注册权限申请Launcher
        registerPermissionRequest()

        // 执行权限申请
        val noPermissions = permissions.filter {
            // Only permissions that are not yet granted are requested.
            ContextCompat.checkSelfPermission(Utils.getApp(), it) != PackageManager.PERMISSION_GRANTED
        }

        permissionRequest.launch(noPermissions.toTypedArray())
    }

    private fun registerPermissionRequest() {
        permissionRequest = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            if (result.values.all {
                    it
                }) { //判断权限是否全部允许并执行成功回调
                // The fragment is removed before succeed runs, so the callback never runs from an
                // attached permission fragment.
                this.remove()
                succeed()
            } else { //判断需要继续申请权限还是提示用户到设置页手动打开
                // Keeps denied entries that can still show a rationale, meaning the user refused
                // without choosing "don't ask again".
                val noPermissions = result.filter {
                    !it.value && (ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        it.key
                    ))
                }
                if (noPermissions.isNotEmpty()) { // 没有授权
                    // Re-requests every key, granted ones included, and this same handler runs
                    // again on the new result.
                    permissionRequest.launch(result.keys.toTypedArray()) //再次申请
                } else { //检查有无不再询问并失败回调
                    // Denied entries without a rationale are treated as refused for good; only the
                    // settings page can grant them.
                    val permissionSet = result.filter {
                        !it.value && !ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(),
                            it.key
                        )
                    }
                    if (permissionSet.isNotEmpty()) {
                        this.remove()
                        failed(permissionSet.keys.toTypedArray())
                    }
                }
            }
        }
    }

    //提示用户手动授权权限
    fun showOpenAppSettingDialog(context:Context,msg:String) {
        // Shows a two-button dialog. OK opens this app's system details page, and Cancel only
        // dismisses the dialog.
        CommonDialogContent().init(
            context,
            StringUtils.getString(R.string.dialog_alert_title),
            "请前往设置页开启[${msg}]权限",
            Pair<CharSequence, View.OnClickListener>(
                StringUtils.getString(android.R.string.ok),
                View.OnClickListener {
                    PermissionUtils.launchAppDetailsSettings()
                }
            ),
            Pair<CharSequence, View.OnClickListener>(
                StringUtils.getString(android.R.string.cancel),
                View.OnClickListener {}
            )
        ).show()
    }

    //移除当前fragment
    fun remove() {
        try {
            Log.e(TAG, "remove:----------------------", )
            // commitAllowingStateLoss lets the removal go ahead even after the activity's state
            // has been saved.
            this.requireActivity()
                .supportFragmentManager
                .beginTransaction()
                .remove(this)
                .commitAllowingStateLoss() //最后移除该fragment
        } catch (e:Exception){
            // If requireActivity fails because the fragment is already detached, the failure is
            // logged instead of thrown.
            Log.e(TAG, "remove: "+e, )
        }
    }
}
