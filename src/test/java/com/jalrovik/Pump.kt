package com.jalrovik

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Shadows.shadowOf

/**
 * Runs block on a worker while the test thread, Robolectric's main looper, keeps running what is
 * posted to it, as the main thread of a device would.
 */
fun <T> pumping(block: suspend CoroutineScope.() -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async(block = block)
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { result.await() }
}

/** Keeps the main looper running until condition holds, failing after five seconds. */
fun waitUntil(condition: () -> Boolean) = pumping { withTimeout(5000) { while (!condition()) delay(10) } }
