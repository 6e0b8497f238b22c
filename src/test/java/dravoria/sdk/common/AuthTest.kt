/*
 * Exercises sdk_common.auth against a BackendStub: the device payload, registration through
 * authenticate, init refreshing the token and fetching settings, forced refresh, cancellation,
 * clear, and the mapping of common exceptions to public SDK types. State stored by one call is
 * what the next call in the same test reads, so each test runs its steps in a fixed order. The
 * stub is stopped, or restarted with other keys, in the middle of a test to show what the stored
 * authentication and settings become when the server is unreachable or refuses.
 */
package dravoria.sdk.common

import dravoria.sdk.common.exception.DravoriaSdkCommonAuthenticationRequiredException
import dravoria.sdk.common.exception.DravoriaSdkCommonException
import dravoria.sdk.common.exception.DravoriaSdkCommonFailReachServerException
import dravoria.sdk.common.exception.DravoriaSdkCommonUnauthorizedRequestException
import dravoria.sdk.common.exceptions.DravoriaSdkAuthenticationRequiredException
import dravoria.sdk.common.exceptions.DravoriaSdkException
import dravoria.sdk.common.exceptions.DravoriaSdkFailReachServerException
import dravoria.sdk.common.exceptions.DravoriaSdkNotInitializedException
import dravoria.sdk.common.exceptions.DravoriaSdkUnauthorizedRequestException
import dravoria.sdk.common.exceptions.DravoriaSdkConnectivityRequiredException
import dravoria.sdk.common.exception.DravoriaSdkCommonConnectivityRequiredException
import dravoria.sdk.common.util.DravoriaSdkCommonExceptionParser
import dravoria.sdk.common.util.parse
import dravoria.sdk.common.util.JwtUtil
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest : StubbedTest() {
    /**
     * Read again on every use, so each step sees the current sdk_common.auth.
     */
    private val auth get() = sdk_common.auth

    /** 30 days: long enough that the access token outlasts the configured seven-day tokenExtraSec margin. */
    private val longTTL = 30 * 24 * 60 * 60L

    @Test
    fun `generatePayload gives the device JSON`() {
        // The payload is a JSON object. Brand, model and OS version come from the device
        // Robolectric reports.
        val payload = Json.parseToJsonElement(auth.generatePayload()).jsonObject
        assertEquals("robolectric", payload["brand"]!!.jsonPrimitive.content)
        assertEquals("robolectric", payload["model"]!!.jsonPrimitive.content)
        assertEquals("Android", payload["os"]!!.jsonPrimitive.content)
        assertEquals("15", payload["osVersion"]!!.jsonPrimitive.content)
        // The exact time is unknown, so only a positive epoch value is checked.
        assertTrue(payload["timestamp"]!!.jsonPrimitive.long > 0)
    }

    @Test
    fun `authenticate registers the device and stores its authentication`() = runBlocking {
        authenticate()
        assertTrue(auth.isAuthenticated())
        assertEquals(apiKey, auth.apiKey)
        val authentication = auth.authentication!!
        // Three dot-separated parts is the header.payload.signature shape of a JWT.
        assertEquals(3, authentication.accessToken.split(".").size)
        // A second registration keeps the device id that the first one got.
        authenticate()
        assertEquals(authentication.id, auth.authentication!!.id)
    }

    @Test
    fun `authenticate refuses blank arguments, unknown keys and an unreachable server`() = runBlocking<Unit> {
        // Destructuring a List works through its component1 to component4 operators. Each row
        // leaves exactly one of the four arguments blank.
        for ((url, key, payload, signature) in listOf(
            listOf(" ", apiKey, "{}", "s"), listOf(baseUrl, "", "{}", "s"),
            listOf(baseUrl, apiKey, " ", "s"), listOf(baseUrl, apiKey, "{}", "")
        )) {
            // The server is down for each call, so the refusal cannot come from a server answer.
            stub.stop()
            val error = assertThrows(DravoriaSdkCommonException::class.java) {
                runBlocking { auth.authenticate(url, key, payload, signature) }
            }
            // assertThrows also accepts subclasses, so this exact-class check tells the plain
            // argument refusal apart from subtypes such as the unreachable-server exception.
            assertEquals(DravoriaSdkCommonException::class.java, error.javaClass)
        }

        restartStub()
        authenticate()
        // The restarted stub no longer knows the registered key, so registration is refused, and
        // the refusal also wipes the stored authentication.
        restartStub(apiKeys = setOf("another-key"))
        assertThrows(DravoriaSdkCommonUnauthorizedRequestException::class.java) { runBlocking { authenticate() } }
        assertFalse(auth.isAuthenticated())
        assertNull(auth.authentication)

        restartStub()
        authenticate()
        val stored = auth.authentication
        // With the server down, registering again with the same key does not throw and keeps what
        // was stored.
        stub.stop()
        authenticate()
        assertEquals(stored, auth.authentication)

        // Another key drops what the first one stored, so nothing is left to fall back on.
        assertThrows(DravoriaSdkCommonFailReachServerException::class.java) {
            // With the server down and no stored authentication for this key, the call fails as
            // unreachable.
            runBlocking { auth.authenticate(baseUrl, "another-key", "{}", "s") }
        }
        assertNull(auth.authentication)
    }

    @Test
    fun `init refreshes the expired token, fetches the settings and marks the sdk initialized`() = runBlocking {
        authenticate()
        val before = auth.authentication!!
        // Right after registering, the token already counts as expired and the period as invalid.
        // That gives the init below a refresh to do; the tests that want no refresh use longTTL
        // instead.
        assertTrue(auth.isAuthenticationExpired())
        assertFalse(auth.isInValidPeriod())

        auth.init()

        assertTrue(auth.isInitialized)
        assertTrue(auth.isInValidPeriod())
        assertNotEquals(before.accessToken, auth.authentication!!.accessToken)
        // The settings' new log folder is "logs/" followed by the device id kept across the
        // refresh.
        assertEquals("logs/${before.id}", auth.settings!!.credentials.newBucketFolderLogs)
    }

    @Test
    fun `init needs authentication, clears on unauthorized and falls back to cached settings`() = runBlocking<Unit> {
        // No registration has happened yet in this test, so init has nothing to refresh or send.
        assertThrows(DravoriaSdkCommonAuthenticationRequiredException::class.java) { runBlocking { auth.init() } }

        authenticate(accessTokenTTL = longTTL)
        assertFalse(auth.isAuthenticationExpired())
        stub.stop()
        // No settings are cached yet, so a failed init clears the authentication as well.
        assertThrows(DravoriaSdkCommonFailReachServerException::class.java) { runBlocking { auth.init() } }
        assertFalse(auth.isAuthenticated())

        restartStub()
        authenticate(accessTokenTTL = longTTL)
        auth.init()
        val settings = auth.settings
        stub.stop()
        // Offline, init falls back to the settings cached by the init just before and still marks
        // the SDK initialized.
        auth.init()
        assertTrue(auth.isInitialized)
        assertEquals(settings, auth.settings)

        // The new stand-in did not issue the stored access token, and no refresh is due.
        restartStub()
        // The refusal clears the initialized flag, the settings and the authentication together.
        assertThrows(DravoriaSdkCommonUnauthorizedRequestException::class.java) { runBlocking { auth.init() } }
        assertFalse(auth.isInitialized)
        assertNull(auth.settings)
        assertNull(auth.authentication)
    }

    @Test
    fun `refresh replaces the tokens and clears when the refresh token is refused`() = runBlocking<Unit> {
        authenticate(accessTokenTTL = longTTL)
        val before = auth.authentication!!
        // forceRefresh refreshes even though the long TTL makes no refresh due. The device id is
        // kept while the refresh token is replaced.
        auth.refresh(forceRefresh = true)
        val after = auth.authentication!!
        assertEquals(before.id, after.id)
        assertNotEquals(before.refreshToken, after.refreshToken)

        // The stand-in issues a refresh token that has already expired, and refuses it next time.
        auth.refresh(refreshTokenTTL = -60, forceRefresh = true)
        assertThrows(DravoriaSdkCommonUnauthorizedRequestException::class.java) {
            runBlocking { auth.refresh(forceRefresh = true) }
        }
        // A refused refresh token clears the stored authentication.
        assertFalse(auth.isAuthenticated())
    }

    @Test
    fun `cancelling register, refresh or init leaves the stored state and ends the call as cancelled`() = runBlocking {
        authenticate(accessTokenTTL = longTTL)
        auth.init()
        val stored = auth.authentication
        val settings = auth.settings

        val calls = listOf<suspend () -> Unit>({ authenticate() }, { auth.refresh(forceRefresh = true) }, { auth.init() })
        for (call in calls) {
            // cancelInFlight gives back what the cancelled call ended with. After each
            // cancellation, the authentication, settings and API key must equal what was stored
            // before.
            assertTrue(cancelInFlight(call) is CancellationException)
            assertEquals(stored, auth.authentication)
            assertEquals(settings, auth.settings)
            assertEquals(apiKey, auth.apiKey)
        }
        // The successful init above is undone by the cancelled one, although its authentication
        // and settings stay.
        assertFalse(auth.isInitialized)
    }

    @Test
    fun `JwtUtil signs the token with the secret`() {
        // The string is 37 bytes long. Keys.hmacShaKeyFor refuses HMAC keys shorter than 32 bytes.
        val secret = "a-secret-of-at-least-thirty-two-bytes"
        // The second argument is an expiry one minute from now, in milliseconds.
        val token = JwtUtil.instance.getJwt(secret, System.currentTimeMillis() + 60_000)
        // parseSignedClaims throws when the signature does not verify with this key, so reaching
        // the issuer check proves that the token was signed with the secret.
        val claims = Jwts.parser().verifyWith(Keys.hmacShaKeyFor(secret.toByteArray())).build()
            .parseSignedClaims(token).payload
        assertEquals("local", claims.issuer)
    }

    @Test
    fun `clear keeps only the device id, and the exceptions map to their sdk types`() = runBlocking {
        authenticate()
        val deviceId = auth.authentication!!.id
        auth.init()
        // clear empties the API key and drops authentication and settings, yet the device id
        // survives: registering again gives back the same id.
        auth.clear()
        assertEquals("", auth.apiKey)
        assertNull(auth.authentication)
        assertNull(auth.settings)
        assertFalse(auth.isInValidPeriod())
        authenticate()
        assertEquals(deviceId, auth.authentication!!.id)

        val parser = DravoriaSdkCommonExceptionParser()
        // Each pair holds a call that throws a common exception and the public type the parser
        // must turn it into. The connectivity one is thrown directly, since auth has no helper for
        // it.
        val thrown = listOf(
            { auth.throwAuthenticationRequiredException() } to DravoriaSdkAuthenticationRequiredException::class.java,
            { auth.throwFailReachServerException() } to DravoriaSdkFailReachServerException::class.java,
            { auth.throwNonInitializedException() } to DravoriaSdkNotInitializedException::class.java,
            { auth.throwUnauthorizedException() } to DravoriaSdkUnauthorizedRequestException::class.java,
            { auth.throwUnauthorizedException2() } to DravoriaSdkUnauthorizedRequestException::class.java,
            { throw DravoriaSdkCommonConnectivityRequiredException() } to DravoriaSdkConnectivityRequiredException::class.java,
            { auth.throwException() } to DravoriaSdkException::class.java,
        )
        for ((call, type) in thrown) {
            val error = assertThrows(DravoriaSdkCommonException::class.java) { call() }
            assertEquals(type, parser.parse(error).javaClass)
        }
        // A plain common exception keeps its message when mapped to the base SDK type.
        assertEquals("Unknown error", parser.parse(DravoriaSdkCommonException("Unknown error")).message)
        // An exception from outside the SDK maps to the base DravoriaSdkException.
        assertEquals(DravoriaSdkException::class.java, parser.parse(IllegalStateException()).javaClass)
    }
}
