package com.jalrovik.common

import com.jalrovik.common.test.ArouterTestActivity
import com.jalrovik.common.utils.arouterUtil.Router
import com.jalrovik.common.web.ui.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RouterTest {
    @Test
    fun goOpensRoutedActivityWithParams() {
        Router.go("native://vkson/test/arouter_test?account=ann&pwd=42")
        val intent = nextStartedActivity()
        assertEquals(ArouterTestActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(ArouterTestActivity::class.java, intent).setup().get()
        assertEquals("ann", activity.findViewById<android.widget.TextView>(R.id.test_acc).text.toString())
        assertEquals("42", activity.findViewById<android.widget.TextView>(R.id.test_pwd).text.toString())
    }

    @Test
    fun webAddressesOpenTheWebPage() {
        Router.go("http://localhost/help")
        val intent = nextStartedActivity()
        assertEquals(WebActivity::class.java.name, intent.component?.className)
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals("http://localhost/help", shadowOf(web.web.webView.view).lastLoadedUrl)
    }

    /** Routing passes the interceptors on a worker thread and starts the activity on the main thread. */
    private fun nextStartedActivity(): android.content.Intent {
        repeat(100) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no activity started")
    }
}
