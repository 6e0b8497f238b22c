/*
 * After DravoriaSdkContextProvider.init, foreground tracking follows the activity lifecycle: a
 * set-up activity makes the app foreground and pausing it clears that. Then the test checks the
 * SDK version string and the default configuration values.
 */
package dravoria.sdk.common

import android.app.Activity
import dravoria.sdk.common.model.DravoriaSdkLogSeverity
import dravoria.sdk.common.util.ApplicationForegroundCheckerUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun `init tracks the foreground, then sdk_common gives the version and the configuration`() {
        DravoriaSdkContextProvider.instance.init(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Foreground tracking reacts to this activity only because init ran on the same
        // application first.
        assertTrue(ApplicationForegroundCheckerUtil.instance.foreground)
        activity.pause()
        assertFalse(ApplicationForegroundCheckerUtil.instance.foreground)

        assertEquals("0.0.76", sdk_common.version)
        val configuration = sdk_common.configuration
        // 5 * 60 * 1,000 is 300,000 ms, so both the IP interval and the log sync interval are five
        // minutes.
        assertEquals(5 * 60 * 1_000L, configuration.ip.interval)
        assertTrue(configuration.ip.enabled)
        assertEquals(5 * 60 * 1_000L, configuration.log.syncInterval)
        assertEquals(500 * 1_024L, configuration.log.bufferFileSize)
        assertEquals(DravoriaSdkLogSeverity.VERBOSE, configuration.log.severity)
        // The token margin is in seconds: 7 * 24 * 60 * 60 is 604,800 seconds, seven days.
        assertEquals(7 * 24 * 60 * 60, configuration.tokenExtraSec)
        assertEquals("dravoria-sdk-common-settings", configuration.settingsBoxName)
    }
}
