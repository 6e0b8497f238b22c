/*
 * Exercises the HTTP, connectivity and IP services against a BackendStub. It checks the status,
 * body and success flag of GET, POST and HEAD; a non-2xx answer coming back unsuccessful, with
 * retries recorded in the log buffer; null for a host that cannot be reached; connectivity
 * following whether the stub runs; cancellation of in-flight calls; and the IP service's immediate
 * and timed fetches into its flows and the DI-provided repository.
 */
package dravoria.sdk.common

import dravoria.sdk.common.di.DravoriaSdkContainer
import dravoria.sdk.common.exception.DravoriaSdkCommonConnectivityRequiredException
import dravoria.sdk.common.repository.ip.IpRepository
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesTest : StubbedTest() {
    private val http get() = sdk_common.http
    private val ip get() = sdk_common.ip

    @Test
    fun `http get, post and head give the status, body and success`() = runBlocking {
        val get = http.get("https://httpbin.org/ip", retry = false)!!
        // The response holds the status code, the body text and the success flag.
        assertEquals(dravoria.sdk.common.model.DravoriaSdkHttpResponse(200, "{\"origin\": \"127.0.0.1\"}", true), get)

        val post = http.post(
            "$baseUrl/api/device",
            mapOf("x-authentication-api-key" to apiKey, "x-authentication-signature" to "s"),
            sdk_common.auth.generatePayload(),
            retry = false
        )!!
        assertEquals(200, post.code)
        assertTrue(post.body.contains("\"accessToken\""))

        // A HEAD answer has an empty body.
        assertEquals(dravoria.sdk.common.model.DravoriaSdkHttpResponse(200, "", true), http.head("https://www.google.com", retry = false))
    }

    @Test
    fun `a non-2xx answer comes back unsuccessful after the extra tries, an unreachable host gives null`() = runBlocking {
        // Without the API key and signature headers, the device endpoint answers 401.
        val refused = http.post("$baseUrl/api/device", body = "{}", retry = false)!!
        assertEquals(401, refused.code)
        assertFalse(refused.isSuccess)
        assertTrue(refused.body.contains("\"detail\": \"Invalid API key\""))

        // With retry on, a 404 still comes back as an unsuccessful response. The tries show up in
        // the log buffer.
        val missing = http.get("$baseUrl/missing", retry = true)!!
        assertEquals(404, missing.code)
        assertFalse(missing.isSuccess)
        val buffer = File(sdk_common.log.currentBufferFilePath)
        waitUntil { buffer.readText().contains("Retry 6") }
        // Once a line with "Retry 6" is in the buffer, exactly six GET lines for that URL are
        // there.
        assertEquals(6, Regex("GET -> $baseUrl/missing").findAll(buffer.readText()).count())

        // A host that cannot be resolved gives null rather than an exception.
        assertNull(http.get("https://unreachable.invalid", retry = false))
    }

    @Test
    fun `connectivity follows the stand-in`() = runBlocking<Unit> {
        assertTrue(sdk_common.connectivity.isOnline())
        sdk_common.connectivity.validateConnectivity()
        stub.stop()
        assertFalse(sdk_common.connectivity.isOnline())
        // Offline, validateConnectivity throws the connectivity-required exception instead of
        // returning.
        assertThrows(DravoriaSdkCommonConnectivityRequiredException::class.java) {
            runBlocking { sdk_common.connectivity.validateConnectivity() }
        }
    }

    @Test
    fun `cancelling an http call or a connectivity check ends it as cancelled`() {
        // cancelInFlight gives back what the cancelled call ended with, so each check proves the
        // call ended by cancellation.
        assertTrue(cancelInFlight { http.get("https://httpbin.org/ip", retry = false) } is CancellationException)
        assertTrue(cancelInFlight { sdk_common.connectivity.isOnline() } is CancellationException)
    }

    @Test
    fun `ip start fetches at once and on the timer into the flows and the repository`() {
        // Taken from the Kodein container. The assertions below show that the IP service writes
        // its results into this same repository.
        val repository = DravoriaSdkContainer.di.direct.instance<IpRepository>()
        // An interval of 300 ms lets the timer's second fetch come within the test. start
        // schedules the next update at least 300 ms ahead.
        sdk_common.configuration.ip.interval = 300
        val startedAt = Clock.System.now().toEpochMilliseconds()
        ip.start()
        assertTrue(ip.isStarted.value)
        assertTrue(ip.nextUpdateAt.value!! >= startedAt + 300)
        waitUntil { ip.lastUpdated.value != null }
        val first = ip.lastUpdated.value!!
        assertEquals("127.0.0.1", ip.ip.value)
        assertEquals("127.0.0.1", repository.ip)
        // A later lastUpdated value proves the timer fetched again after the first fetch.
        waitUntil { ip.lastUpdated.value!! > first }
        waitUntil { !ip.isFetching.value }
        ip.stop()
        assertFalse(ip.isStarted.value)
        assertNull(ip.nextUpdateAt.value)
        assertEquals(ip.lastUpdated.value, repository.lastUpdated)

        // With IP fetching disabled, fetch neither sets isFetching nor writes the repository
        // within half a second. The flag is turned back on afterwards for the tests that follow.
        sdk_common.configuration.ip.enabled = false
        repository.lastUpdated = null
        ip.fetch()
        assertFalse(ip.isFetching.value)
        Thread.sleep(500)
        assertNull(repository.lastUpdated)
        sdk_common.configuration.ip.enabled = true
    }
}
