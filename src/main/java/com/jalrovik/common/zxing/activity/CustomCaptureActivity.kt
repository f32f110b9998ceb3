/*
 * QR scan screen: shows the camera preview behind a FinderView, decodes each preview frame with
 * zxing and, on the first code found, returns its text in the result extra and finishes.
 */
package com.jalrovik.common.zxing.activity

import android.content.Intent
import android.hardware.Camera
import android.view.SurfaceHolder
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.jalrovik.common.base.BaseActivity
import com.jalrovik.common.base.BaseViewModel
import com.jalrovik.common.databinding.ActivityCustomCaptureBinding

@Suppress("DEPRECATION")
class CustomCaptureActivity : BaseActivity<BaseViewModel, ActivityCustomCaptureBinding>(),
    SurfaceHolder.Callback, Camera.PreviewCallback {

    private var camera: Camera? = null
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }

    override fun initView() {
        vb.scannerView.holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        camera = runCatching { Camera.open() }.getOrNull()?.apply {
            setPreviewCallback(this@CustomCaptureActivity)
            startPreview()
        }
    }

    override fun onPause() {
        super.onPause()
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    /** Frames come in the camera's default NV21 format, whose first width*height bytes are luminance. */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = camera.parameters.previewSize
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        } finally {
            reader.reset()
        }
        setResult(RESULT_OK, Intent().putExtra("result", text))
        finish()
    }
}
