/*
 * Checks that log uploads and IP fetches are held back while the log has no handler or the app is
 * in the background, and that they go ahead once the app returns to the foreground. A start with
 * no handler does nothing. Then, after auth and init, a paused Robolectric activity keeps the
 * handled log service and the IP service idle for a second, with the buffer parked as one pending
 * file. Resuming the activity lets a sync upload it and a restarted IP service fetch.
 */
package dravoria.sdk.common

import android.app.Activity
import dravoria.sdk.common.model.DravoriaSdkLog
import dravoria.sdk.common.model.DravoriaSdkLogSeverity
import dravoria.sdk.common.model.DravoriaSdkStorageCredentials
import dravoria.sdk.common.service.log.interfaces.LogFileUploadHandler
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Alone in its class, so that foreground tracking is registered on this test's application. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest : StubbedTest() {
    @Test
    fun `log uploads and ip fetches wait for initialize and the foreground`() = runBlocking {
        val uploaded = CopyOnWriteArrayList<String>()
        val handler = object : LogFileUploadHandler {
            override suspend fun upload(path: String, credentials: DravoriaSdkStorageCredentials): String? =
                path.also { uploaded.add(it) }
        }
        val log = sdk_common.log
        log.start()
        // No handler has been given yet, so start leaves the service stopped.
        assertFalse(log.isStarted.value)

        authenticate()
        sdk_common.auth.init()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        activity.pause()
        log.suspendAdd(DravoriaSdkLog("background", "message", DravoriaSdkLogSeverity.INFO))
        // The field before the tag reads "no" while the activity is paused; the foreground row in
        // LogTest reads "yes".
        assertTrue(File(log.currentBufferFilePath).readLines().any { it.endsWith(",\"no\",\"background\",\"message\",\"INFO\"") })
        log.initialize(handler)
        log.start()
        sdk_common.ip.start()
        Thread.sleep(1_000)
        assertTrue(uploaded.isEmpty())
        // The buffered row has become one pending file, yet it is not uploaded in the background,
        // and no IP has been fetched.
        assertEquals(1, File(log.pendingDirectoryPath).listFiles()!!.size)
        assertNull(sdk_common.ip.lastUpdated.value)

        activity.resume()
        // Back in the foreground, sync triggers the upload without waiting for the timer.
        log.sync()
        waitUntil { uploaded.isNotEmpty() }
        // Stopping and starting again makes the IP service fetch at once, now that the app is in
        // the foreground.
        sdk_common.ip.stop()
        sdk_common.ip.start()
        waitUntil { sdk_common.ip.lastUpdated.value != null }
        log.stop()
        sdk_common.ip.stop()
    }
}
