/*
 * Exercises the network layer against a MockWebServer. It covers XRetrofit requests with their
 * added query fields, token header and cookies, file downloads with progress, and the update check
 * that shows a dialog and installs the download. setUp points API.URLS and XRetrofit at the server
 * for each test, and tearDown stops it. Responses are queued in the order the requests will take
 * them, and takeRequest reads the requests back in that same order.
 */
package com.jalrovik.common

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.jalrovik.ble.helper.data.KV
import com.jalrovik.common.network.file.DownloadResult
import com.jalrovik.common.network.file.FileDownload
import com.jalrovik.common.network.file.FileParams
import com.jalrovik.common.network.retrofit.API
import com.jalrovik.common.network.retrofit.BaseApi
import com.jalrovik.common.network.retrofit.ResponseData
import com.jalrovik.common.network.retrofit.XRetrofit
import com.jalrovik.common.test.ArouterTestActivity
import com.jalrovik.common.utils.update.UpdateUtil
import com.jalrovik.pumping
import com.jalrovik.waitUntil
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.http.GET
import retrofit2.http.Query

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    interface ProfileApi {
        @GET("/api/v1/profile")
        suspend fun profile(@Query("page") page: Int): ResponseData<Map<String, String>>
    }

    private val server = MockWebServer()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.start()
        // The app name "stim" given here is the _app query field the first test checks.
        API.URLS = listOf(server.url("/").toString())
        XRetrofit.instance.init("stim", context, API.URLS[0])
    }

    @After
    fun tearDown() = server.shutdown()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @Test
    fun requestsCarryClientFieldsTokenAndCookies() {
        KV.token = "tok-1"
        // code is a string, and "200" is the success case whose data reaches resp. The Set-Cookie
        // here must be sent back on the next request.
        server.enqueue(json("""{"code":"200","data":{"name":"ann"}}""").addHeader("Set-Cookie", "sid=abc; Path=/"))
        server.enqueue(json("""{"code":"500","msg":"denied"}"""))
        val api = XRetrofit.instance.retrofit.create(ProfileApi::class.java)
        var got: Map<String, String>? = null
        // request returns at once and calls resp later, so the test waits for got instead of
        // reading it directly.
        XRetrofit.instance.request(req = { api.profile(2) }, resp = { got = it })
        waitUntil { got != null }
        assertEquals("ann", got!!["name"])

        val first = server.takeRequest()
        assertEquals("tok-1", first.getHeader("access-token"))
        assertEquals("app", first.requestUrl!!.queryParameter("_platform"))
        assertEquals("stim", first.requestUrl!!.queryParameter("_app"))
        // The query must end with page=2, so the added client fields come before the method's own
        // parameter.
        assertTrue(first.requestUrl!!.encodedQuery!!.endsWith("page=2"))

        var error: String? = null
        // A "500" code makes commonRequest return null and pass the server's msg to the error
        // callback.
        assertNull(pumping { XRetrofit.instance.commonRequest({ api.profile(3) }) { error = it } })
        assertEquals("denied", error)
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun downloadsReportProgressSuccessAndFailure() {
        server.enqueue(MockResponse().setBody("x".repeat(20_000)))
        server.enqueue(MockResponse().setResponseCode(404))
        val api = XRetrofit.instance.getLongRetrofit().create(BaseApi::class.java)
        val dir = context.cacheDir.path
        val results = pumping { FileDownload.downloadProgress(api, server.url("/app.apk").toString(), dir).toList() }
        // The flow ends with a Progress of 1 and then the finished File, so the next-to-last item
        // is the last progress step.
        assertEquals(1f, (results[results.size - 2].value as DownloadResult.Progress).progress)
        assertEquals(20_000L, (results.last().value as File).length())
        val missing = pumping { FileDownload.downloadProgress(api, server.url("/gone.apk").toString(), dir).toList() }
        // A 404 gives one failed result and no progress items.
        assertTrue(missing.single().isFailure)

        server.enqueue(MockResponse().setBody("a"))
        server.enqueue(MockResponse().setBody("b"))
        var paths: List<String>? = null
        val files = listOf("one.bin", "two.bin").map { FileParams(dir, server.url("/$it").toString()) }
        // A batch download names each file by the last path segment of its URL. It reports all the
        // paths together, in the order given.
        FileDownload.download(GlobalScope, files) { paths = it }
        waitUntil { paths != null }
        assertEquals(listOf("$dir/one.bin", "$dir/two.bin"), paths)
    }

    /** Serves a version config and runs the update check; gives the update dialog, or null if none shows. */
    private fun updateDialog(latestVersion: Int): View? {
        server.enqueue(json("""{"code":"200","data":{"latestVersion":$latestVersion,"forceUpdateVersion":0,
            "versionDesc":"fixes","downloadUrl":"${server.url("/new.apk")}","packageSize":"1M","latestVersionName":"1.$latestVersion"}}"""))
        val activity = Robolectric.buildActivity(ArouterTestActivity::class.java).setup().get()
        UpdateUtil.checkUpdate()
        return pumping {
            // Waiting for the config request first ensures the check has been served before
            // polling. The dialog is then looked for for up to two seconds, and null means it
            // never showed.
            server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)
            withTimeoutOrNull(2000) {
                var info: View? = null
                while (info?.isShown != true) { delay(20); info = activity.window.decorView.rootView.findViewById(R.id.tv_update_info) }
                // The dialog is the info text's parent, so the title and the buttons can be found
                // from it.
                info!!.parent as View
            }
        }
    }

    @Test
    fun updateDialogOnlyForANewerVersionThenDownloadsAndInstalls() {
        // The test expects no dialog when latestVersion is 1 and one when it is 2. The title is
        // built from latestVersionName.
        assertNull(updateDialog(latestVersion = 1))
        val dialog = updateDialog(latestVersion = 2)!!
        assertEquals("是否升级到1.2", dialog.findViewById<TextView>(R.id.tv_title).text.toString())

        server.enqueue(MockResponse().setBody("apk"))
        // Clearing the started activities leaves the install intent as the only one to peek at.
        shadowOf(context).clearNextStartedActivities()
        dialog.findViewById<View>(R.id.btn_update).performClick()
        waitUntil { shadowOf(context).peekNextStartedActivity() != null }
        val install = shadowOf(context).peekNextStartedActivity()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The update button must fetch downloadUrl itself and then start an ACTION_VIEW with the
        // APK type.
        assertEquals("/new.apk", server.takeRequest().path)
    }
}
