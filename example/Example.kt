// The README's example: plays the host app under Robolectric against the stubs/ stand-in.
// Run it with: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
package example

import dravoria.sdk.common.DravoriaSdkContextProvider
import dravoria.sdk.common.model.DravoriaSdkLog
import dravoria.sdk.common.model.DravoriaSdkLogModule
import dravoria.sdk.common.model.DravoriaSdkLogSeverity
import dravoria.sdk.common.model.DravoriaSdkStorageCredentials
import dravoria.sdk.common.sdk_common
import dravoria.sdk.common.service.log.interfaces.LogFileUploadHandler
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BackendStub

/**
 * Uploads a log file by copying it into target/uploads/{bucket}/{log folder}.
 */
class CopyUploadHandler : LogFileUploadHandler {
    /**
     * Copies the file into the bucket and log-folder path under target/uploads, and replaces an
     * earlier copy of the same name. Kotlin's copyTo creates any missing parent folders. Returning
     * the copy's path rather than null matters: in LogTest a null answer leaves the file pending,
     * and a thrown exception counts as a failed try.
     */
    override suspend fun upload(path: String, credentials: DravoriaSdkStorageCredentials): String? {
        val folder = File("target/uploads/${credentials.bucketName}/${credentials.bucketFolderLogs}")
        val copy = File(path).copyTo(File(folder, File(path).name), overwrite = true)
        show("log uploaded", copy.path)
        return copy.path
    }
}

/**
 * Every line of the example's output carries the "example> " prefix, so it stands apart from the
 * log lines the SDK prints itself.
 */
private fun show(what: String, value: Any?) = println("example> $what: $value")

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        // The set lists the API keys the stub accepts. The key given to authenticate below must be
        // in it, or the call is refused as unauthorized.
        val stub = BackendStub(setOf("example-api-key")).start()
        try {
            // The context provider gets the Robolectric application before anything on sdk_common
            // is used, as every test here does first.
            DravoriaSdkContextProvider.instance.init(RuntimeEnvironment.getApplication())
            val auth = sdk_common.auth
            show("version", sdk_common.version)

            val payload = auth.generatePayload()
            show("payload", payload)
            // Registers the device with the generated payload. None of the four arguments may be
            // blank; AuthTest shows that each blank one is refused.
            auth.authenticate("https://localhost", "example-api-key", payload, "example-signature")
            show("device id", auth.authentication?.id)
            // init needs the authentication stored by the call above. It refreshes the token when
            // due and fetches the settings whose storage credentials the upload handler later
            // receives.
            auth.init()
            show("initialized", auth.isInitialized)
            show("storage credentials", auth.settings?.credentials)

            sdk_common.localStorage.storeString("greeting", "hello")
            show("stored greeting", sdk_common.localStorage.readString("greeting", ""))

            // The entry is added before any handler is set, so it waits in the buffer file until a
            // sync run uploads it.
            sdk_common.log.add(DravoriaSdkLog("example", "Hello from the app", DravoriaSdkLogSeverity.INFO, DravoriaSdkLogModule.CORE, "1.0.0"))
            sdk_common.log.initialize(CopyUploadHandler())
            // start comes after initialize: in BackgroundTest, a start with no handler leaves
            // isStarted false.
            sdk_common.log.start()
            show("log sync started, next run at", sdk_common.log.nextRunAt.value)

            show("online", sdk_common.connectivity.isOnline())
            sdk_common.ip.fetch()
            // fetch returns before the address arrives, so the example polls lastUpdated every 50
            // ms.
            while (sdk_common.ip.lastUpdated.value == null) Thread.sleep(50)
            show("ip", sdk_common.ip.ip.value)
            show("http get", sdk_common.http.get("https://httpbin.org/ip", retry = false))

            // Waits until the sync has uploaded and removed each pending file. orEmpty covers
            // listFiles returning null while the pending folder does not exist.
            while (File(sdk_common.log.pendingDirectoryPath).listFiles().orEmpty().isNotEmpty()) Thread.sleep(50)
            sdk_common.log.stop()
        } finally {
            // The finally block stops the stub even when a step above throws.
            stub.stop()
        }
    }
}
