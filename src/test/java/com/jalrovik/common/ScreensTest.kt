/*
 * Runs the shared UI building blocks under Robolectric, mostly hosted in ArouterTestActivity. It
 * covers the base activity and fragment classes, pager adapters, the permission helper and its
 * settings dialog, and QR scanning through CustomCaptureActivity. It also covers biometric
 * prompts, custom views and the application's density setup. After each step that posts work,
 * idle() drains the main looper.
 */
package com.jalrovik.common

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalrovik.common.base.BaseApplication
import com.jalrovik.common.base.BaseFragmentAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.jalrovik.common.base.BaseViewModel
import com.jalrovik.common.base.BaseViewpager2Adapter
import com.jalrovik.common.base.LazyDataFragment
import com.jalrovik.common.bio.SimpleBiometricAuthManager
import com.jalrovik.common.databinding.CommonItemListviewLayoutBinding
import com.jalrovik.common.ext.xPermission
import com.jalrovik.common.progress.ProgressCircularView
import com.jalrovik.common.test.ArouterTestActivity
import com.jalrovik.common.utils.PermissionFra
import com.jalrovik.common.utils.QrCode
import com.jalrovik.common.view.VerificationCodeInput
import com.jalrovik.common.view.common_item.CommonItemListView
import com.jalrovik.common.view.common_item.ItemCommonItem
import com.jalrovik.common.zxing.activity.CustomCaptureActivity
import me.jessyan.autosize.AutoSizeConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Records its lazy-loading callbacks in order and exposes the protected vm so a test can
     * compare it.
     */
    class LazyPage : LazyDataFragment<BaseViewModel, CommonItemListviewLayoutBinding>() {
        val calls = mutableListOf<String>()
        override fun initData() { calls += "init" }
        override fun onShow() { calls += "show" }
        override fun onHide() { calls += "hide" }
        fun model() = vm
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun host() = Robolectric.buildActivity(ArouterTestActivity::class.java).setup()

    @Test
    fun baseScreensBindTitleFragmentsAndPages() {
        // The capture screen must have a back control that finishes it.
        val capture = Robolectric.buildActivity(CustomCaptureActivity::class.java).setup().get()
        assertNotNull(capture.back)
        capture.back!!.performClick()
        assertTrue(capture.isFinishing)

        val controller = host()
        val page = LazyPage()
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        assertTrue(page.vb.recyclerView is RecyclerView)
        // The fragment's vm must be the one a ViewModelProvider on the fragment gives, so it is
        // scoped to the fragment.
        assertSame(page.model(), androidx.lifecycle.ViewModelProvider(page)[BaseViewModel::class.java])
        controller.pause().resume()
        // initData runs once and onShow follows it; a pause and resume then add hide and show.
        assertEquals(listOf("init", "show", "hide", "show"), page.calls)
        val pages = listOf<Fragment>(page, Fragment())
        // The adapter must return the list's own instance, not a new fragment.
        assertSame(pages[1], BaseViewpager2Adapter(controller.get(), pages).createFragment(1))
        // Here the pager is given a class, so getItem must make a new LazyPage; the page title is
        // the label added with it.
        val items = FragmentPagerItems.with(controller.get()).add("蓝牙", LazyPage::class.java).create()
        val tabs = BaseFragmentAdapter(controller.get().supportFragmentManager, items)
        assertEquals("蓝牙", tabs.getPageTitle(0))
        assertTrue(tabs.getItem(0) is LazyPage)
    }

    @Test
    fun permissionsGrantedOrExplainedInSettingsDialog() {
        val controller = host()
        controller.get().xPermission(arrayOf(Manifest.permission.RECORD_AUDIO)) {}
        idle()
        // The request is left unanswered and the activity recreated, and no PermissionFra may
        // survive into the new activity.
        controller.recreate()
        assertTrue(controller.get().supportFragmentManager.fragments.none { it is PermissionFra })
        val activity = controller.get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        var granted = false
        // CAMERA is already granted, so the callback runs once the looper is idled, with no dialog
        // shown.
        activity.xPermission(arrayOf(Manifest.permission.CAMERA)) { granted = true }
        idle()
        assertTrue(granted)

        val fragment = PermissionFra().apply { permissions = arrayOf(); succeed = {} }
        activity.supportFragmentManager.beginTransaction().add(fragment, "denied").commitNow()
        // Both location permissions and RECORD_AUDIO are reported as failed. The test expects the
        // settings message to name the location group, [定位].
        fragment.failed(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("请前往设置页开启[定位]权限", dialog.findViewById<TextView>(R.id.cdcContentTv).text.toString())
        // The negative button must close the dialog.
        dialog.findViewById<TextView>(R.id.cdcBottomNegativeTv).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun qrScanHandsTheDecodedTextBack() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val controller = host()
        val activity = controller.get()
        var text: String? = null
        // Once the looper runs, scan must start CustomCaptureActivity for a result.
        QrCode.scan(activity) { text = it }
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CustomCaptureActivity::class.java.name, request.intent.component!!.className)

        // A 200 by 200 code is drawn pixel by pixel, black where the matrix is set, so
        // decode(Bitmap) can read it without a camera.
        val matrix = QRCodeWriter().encode("ENS-SN-0042", BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val capture = Robolectric.buildActivity(CustomCaptureActivity::class.java, request.intent).setup().get()
        capture.decode(bitmap)
        assertTrue(capture.isFinishing)
        val result = shadowOf(capture)
        // The capture's result code and intent are handed to the host with receiveResult, so the
        // scan callback gets the decoded text.
        shadowOf(activity).receiveResult(request.intent, result.resultCode, result.resultIntent)
        assertEquals("ENS-SN-0042", text)
        idle()
        // Once the result is delivered, no QrCode fragment may stay. A scan left pending over a
        // recreate must not leave one either.
        assertTrue(activity.supportFragmentManager.fragments.none { it is QrCode })
        QrCode.scan(activity) {}
        idle()
        controller.recreate()
        idle()
        assertTrue(controller.get().supportFragmentManager.fragments.none { it is QrCode })
    }

    @Test
    fun biometricsReportSuccessAndErrors() {
        val activity = host().get()
        val sensor = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        // With no usable sensor, authenticate must report false at once, without showing a prompt.
        sensor.setCanAuthenticate(false)
        var outcome: Boolean? = null
        SimpleBiometricAuthManager(activity).authenticate { outcome = it }
        assertEquals(false, outcome)
        sensor.setCanAuthenticate(true)
        val manager = SimpleBiometricAuthManager(activity)
        assertTrue(manager.isBiometricAvailable())
        val outcomes = mutableListOf<Boolean>()
        manager.authenticate { outcomes += it }
        // Idling for a second lets the prompt show. One failed try reports nothing, and the
        // success that follows reports true.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        manager.authenticate { outcomes += it }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // An error on the second prompt must report false. The list therefore ends as true then
        // false, with no entry for the failed try.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "取消")
        idle()
        assertEquals(listOf(true, false), outcomes)
    }

    @Test
    fun viewsReportInputProgressAndItemClicks() {
        val activity = host().get()
        val code = VerificationCodeInput(activity)
        var entered: String? = null
        // One character is typed into each child field, and filling the fourth completes the code.
        code.setOnCompleteListener { entered = it }
        "2468".forEachIndexed { i, c -> (code.getChildAt(i) as EditText).setText(c.toString()) }
        assertEquals("2468", entered)

        val progress = ProgressCircularView(activity)
        var reported = -1
        progress.progressChanged = { reported = it }
        // 150 is held at 100 and reported as 100; a duration of 0 sets the value at once.
        progress.setProgress(150, 0)
        assertEquals(100, progress.getProgress())
        assertEquals(100, reported)
        // Two animated calls run, each over 300 ms. After a second, the value must be the later
        // target, 100.
        progress.setProgress(50, 300)
        progress.setProgress(100, 300)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(100, progress.getProgress())

        val list = CommonItemListView(activity)
        activity.setContentView(list)
        var clicked: ItemCommonItem? = null
        val item = ItemCommonItem("k", null, "蓝牙", "连接", "/p")
        list.initData(mutableListOf(item, item.copy(key = "n", type = 1)), childClick = { clicked = it })
        // Measuring and laying out makes the RecyclerView create the holders the checks read.
        list.measure(1080, 1920); list.layout(0, 0, 1080, 1920)
        val holder = list.binding.recyclerView.findViewHolderForAdapterPosition(0)!!
        val button = holder.itemView.findViewById<TextView>(R.id.item_click)
        val arrow = holder.itemView.findViewById<View>(R.id.iv_next)
        button.performClick()
        assertSame(item, clicked)
        assertTrue(button.isVisible && !arrow.isVisible)
        val adapter = list.binding.recyclerView.adapter!!
        // Rebinding the same holder to a type 1 item must swap the button for the arrow, and
        // binding position 0 again must swap them back. So each bind sets both views' visibility.
        adapter.bindViewHolder(holder, 1)
        assertTrue(!button.isVisible && arrow.isVisible)
        adapter.bindViewHolder(holder, 0)
        assertTrue(button.isVisible && !arrow.isVisible)
    }

    @Test
    fun applicationStartsServicesAndAdaptsDensity() {
        assertSame(app, BaseApplication.app)
        val activity = host().get()
        val config = AutoSizeConfig.getInstance()
        assertEquals(375, config.designWidthInDp)
        // Density is the screen width divided by the 375 dp design width, so a screen 1080 px wide
        // gives 2.88. The font scale stays at 1.
        assertEquals(config.screenWidth / 375f, activity.resources.displayMetrics.density, 0.001f)
        assertEquals(1f, activity.resources.configuration.fontScale)
    }
}
