package dravoria.sdk.common

import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import stubs.BackendStub

/** Starts the library as an app does, with the stubs/ stand-in running and no stored authentication. */
abstract class StubbedTest {
    protected val baseUrl = "https://localhost"
    protected val apiKey = "test-api-key"
    protected var stub = BackendStub(setOf(apiKey))

    @Before
    fun startSdk() {
        DravoriaSdkContextProvider.instance.init(RuntimeEnvironment.getApplication())
        stub.start()
        sdk_common.auth.clear()
    }

    @After
    fun stopStub() = stub.stop()

    /** Stops the stand-in and starts another that knows none of the tokens issued so far. */
    protected fun restartStub(apiKeys: Set<String> = setOf(apiKey)) {
        stub.stop()
        stub = BackendStub(apiKeys).start()
    }

    /** Polls until the condition holds, for the work that the library does on its own threads. */
    protected fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
            Thread.sleep(20)
        }
    }

    /**
     * Runs the call while port 443 takes connections and never answers, cancels it once its request
     * is under way, and gives what the call threw (null when it returned).
     */
    protected fun cancelInFlight(call: suspend () -> Unit): Throwable? = runBlocking {
        stub.stop()
        ServerSocket(443, 50, InetAddress.getByName("127.0.0.1")).use {
            var thrown: Throwable? = null
            val job = launch(Dispatchers.IO) {
                try { call() } catch (error: Throwable) { thrown = error }
            }
            delay(500)
            job.cancelAndJoin()
            thrown
        }
    }

    protected suspend fun authenticate(accessTokenTTL: Long? = null, refreshTokenTTL: Long? = null) =
        sdk_common.auth.authenticate(
            baseUrl, apiKey, sdk_common.auth.generatePayload(), "signature", accessTokenTTL, refreshTokenTTL
        )
}
