/*
 * Starts a QR scan from any FragmentActivity by adding an invisible QrCode fragment. Once
 * attached, the fragment requests location and camera permissions through xPermission and, on
 * success, opens CustomCaptureActivity for a result. The scanned text comes back in
 * onActivityResult under the extra named result and is passed to callBack, which scan sets before
 * adding the fragment. The fragment removes itself once the result is back.
 */
package com.jalrovik.common.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.jalrovik.common.ext.xPermission
import com.jalrovik.common.zxing.activity.CustomCaptureActivity

/**
 * 二维码扫描
 */
class QrCode:Fragment() {
    companion object{
        val REQUEST_CODE = 1001
        fun scan(activity: FragmentActivity, callBack:(String)->Unit){
            val qrCode = QrCode()
            qrCode.callBack = callBack
            // The current time is used as the tag, so each scan adds its own fragment under its
            // own tag.
            activity.supportFragmentManager.beginTransaction().add(qrCode,System.currentTimeMillis().toString()).commitAllowingStateLoss()
        }
    }
    lateinit var callBack:(String)->Unit

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A fragment the system rebuilt after recreating the activity has no callBack, so it
        // leaves instead of scanning again.
        if (!this::callBack.isInitialized) return remove()

        // When the fragment has no activity, nothing is requested and no scan starts.
        activity?.apply {
            xPermission(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
            ), success = {
                val intent = Intent(this@QrCode.getActivity(), CustomCaptureActivity::class.java)
                this@QrCode.startActivityForResult(intent, REQUEST_CODE);
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only REQUEST_CODE (1001) is handled. The result code is not checked, so any returned
        // intent that carries a result string reaches callBack.
        if (requestCode == REQUEST_CODE) { //处理扫描结果
            remove()
            if (data != null) {
                val result = data.getStringExtra("result");
                result?.let {
                    callBack(it)
                }
            }
        }
    }

    private fun remove() {
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }
}
