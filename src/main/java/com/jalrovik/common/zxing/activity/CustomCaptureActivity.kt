/*
 * QR scan screen: shows the camera preview behind a FinderView, decodes each preview frame (or a
 * given image) with zxing and, on the first code found, returns its text in the result extra and
 * finishes.
 */
package com.jalrovik.common.zxing.activity

import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.view.SurfaceHolder
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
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
        decode(PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))
    }

    /** Decodes a code from an image, such as a picture chosen instead of the camera. */
    fun decode(bitmap: Bitmap) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
    }

    private fun decode(source: LuminanceSource) {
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
