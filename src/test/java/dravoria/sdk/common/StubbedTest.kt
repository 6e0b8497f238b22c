package dravoria.sdk.common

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

    protected suspend fun authenticate(accessTokenTTL: Long? = null, refreshTokenTTL: Long? = null) =
        sdk_common.auth.authenticate(
            baseUrl, apiKey, sdk_common.auth.generatePayload(), "signature", accessTokenTTL, refreshTokenTTL
        )
}
