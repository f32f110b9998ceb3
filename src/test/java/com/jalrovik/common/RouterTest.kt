package com.jalrovik.common

import android.app.Activity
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
        val activity = go("native://vkson/test/arouter_test?account=ann&pwd=42", ArouterTestActivity::class.java)
        assertEquals("ann", activity.findViewById<android.widget.TextView>(R.id.test_acc).text.toString())
        assertEquals("42", activity.findViewById<android.widget.TextView>(R.id.test_pwd).text.toString())
    }

    @Test
    fun webAddressesOpenTheWebPage() {
        val web = go("http://localhost/help", WebActivity::class.java)
        assertEquals("http://localhost/help", shadowOf(web.web.webView.view).lastLoadedUrl)
    }

    /**
     * Routes to url and starts the activity it opens, which must be of the given class. Routing
     * passes the interceptors on a worker thread and starts the activity on the main thread.
     */
    private fun <T : Activity> go(url: String, expected: Class<T>): T {
        // Polls up to 100 times, 20 ms apart, which allows about two seconds. Because repeat is
        // inline, the return inside it leaves go itself. The started intent is checked for the
        // class before the activity is built.
        Router.go(url)
        repeat(100) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
                assertEquals(expected.name, intent.component?.className)
                return Robolectric.buildActivity(expected, intent).setup().get()
            }
            Thread.sleep(20)
        }
        throw AssertionError("no activity started")
    }
}
