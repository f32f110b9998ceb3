/*
 * Host stand-in for the device's route discovery. On a device ARouter finds its generated route
 * classes by scanning the APK's dex files; under Robolectric there is no dex. Before the library's
 * BaseApplication starts, this lists the classes of ARouter's routes package from the class path
 * and stores them where ARouter keeps the result of an earlier scan of this app version. Robolectric
 * starts the app anew for each test in one JVM, where a device would start a new process, so
 * ARouter's once-only start flag and its route tables are cleared first. It also installs the AndroidKeyStore stand-in.
 */
package com.jalrovik.host

import com.alibaba.android.arouter.launcher.ARouter
import com.jalrovik.common.base.BaseApplication
import java.io.File
import java.util.jar.JarFile

class HostApplication : BaseApplication() {
    override fun onCreate() {
        val info = packageManager.getPackageInfo(packageName, 0)
        val loader = javaClass.classLoader!!
        // Directories on the class path list the package; jars (arouter-api's own routes) are read whole.
        val arouterJar = loader.getResource("com/alibaba/android/arouter/launcher/ARouter.class")
        val routes = (loader.getResources(ROUTES.replace('.', '/')).toList() + listOfNotNull(arouterJar))
            .flatMap { url ->
                if (url.protocol == "jar") JarFile(url.path.substringAfter("file:").substringBefore("!"))
                    .use { jar -> jar.entries().toList().map { it.name } }
                    .filter { it.startsWith(ROUTES.replace('.', '/')) }.map { it.substringAfterLast('/') }
                else File(url.toURI()).list()!!.toList()
            }
            .filter { it.endsWith(".class") && '$' in it }
            .map { ROUTES + "." + it.removeSuffix(".class") }
            .toSet()
        @Suppress("DEPRECATION")
        getSharedPreferences("SP_AROUTER_CACHE", MODE_PRIVATE).edit()
            .putStringSet("ROUTER_MAP", routes)
            .putString("LAST_VERSION_NAME", info.versionName)
            .putInt("LAST_VERSION_CODE", info.versionCode)
            .commit()
        for (launcher in listOf(ARouter::class.java, Class.forName("com.alibaba.android.arouter.launcher._ARouter"))) {
            launcher.getDeclaredField("hasInit").apply { isAccessible = true }.setBoolean(null, false)
        }
        Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredMethod("clear")
            .apply { isAccessible = true }.invoke(null)
        AndroidKeyStore.install()
        super.onCreate()
    }

    private companion object {
        const val ROUTES = "com.alibaba.android.arouter.routes"
    }
}
