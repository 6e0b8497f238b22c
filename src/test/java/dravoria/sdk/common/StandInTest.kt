/*
 * Checks that, while a BackendStub runs, the SDK's connectivity check succeeds and a GET to
 * httpbin.org is answered by it with origin 127.0.0.1. Once the stub stops, the connectivity check
 * reports offline.
 */
package dravoria.sdk.common

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class StandInTest {
    @Test
    fun `the code's own urls reach the stand-in`() = runBlocking {
        DravoriaSdkContextProvider.instance.init(RuntimeEnvironment.getApplication())
        val stub = BackendStub(setOf("key")).start()
        try {
            assertTrue(sdk_common.connectivity.isOnline())
            val response = sdk_common.http.get("https://httpbin.org/ip", retry = false)!!
            assertEquals(200, response.code)
            assertTrue(response.body.contains("\"origin\": \"127.0.0.1\""))
        } finally {
            stub.stop()
        }
        assertFalse(sdk_common.connectivity.isOnline())
    }
}
