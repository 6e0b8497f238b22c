/*
 * Exercises the log service's file pipeline: CSV rows written to the buffer, the severity filter
 * and console printing, the move of a full buffer into pending, uploads through a handler with the
 * stored credentials, retry counting and the error folder, the conditions that hold uploads back,
 * and deleteAll. The test handler records each uploaded file's text with its credentials, and
 * answer decides the outcome: returning the path completes the upload, null leaves the file in
 * place and a throw counts as a failure. Pending file names end in a number that rises with each
 * failed try.
 */
package dravoria.sdk.common

import dravoria.sdk.common.model.DravoriaSdkLog
import dravoria.sdk.common.model.DravoriaSdkLogCsv
import dravoria.sdk.common.model.DravoriaSdkLogModule
import dravoria.sdk.common.model.DravoriaSdkLogSeverity
import dravoria.sdk.common.model.DravoriaSdkStorageCredentials
import dravoria.sdk.common.service.log.interfaces.LogFileUploadHandler
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogTest : StubbedTest() {
    private val log get() = sdk_common.log
    private val configuration get() = sdk_common.configuration.log
    /**
     * Upload runs on the log service's coroutines while the test thread reads, hence a thread-safe
     * list.
     */
    private val uploads = CopyOnWriteArrayList<Pair<String, DravoriaSdkStorageCredentials>>()
    /**
     * By default the upload succeeds by answering with the path it was given.
     */
    private var answer: (String) -> String? = { it }

    private val handler = object : LogFileUploadHandler {
        override suspend fun upload(path: String, credentials: DravoriaSdkStorageCredentials): String? {
            // The text is read at upload time, because a successful upload removes the file.
            uploads.add(File(path).readText() to credentials)
            return answer(path)
        }
    }

    @After
    fun stopLog() {
        // Stops the service and puts back the values the tests change. Severity and buffer size go
        // back to the defaults StartTest checks; 500 * 1,024 is 512,000 bytes.
        log.stop()
        configuration.severity = DravoriaSdkLogSeverity.VERBOSE
        configuration.bufferFileSize = 500 * 1_024L
        configuration.appendToFileEnabled = true
    }

    private fun entry(tag: String, message: String = "message", severity: DravoriaSdkLogSeverity = DravoriaSdkLogSeverity.INFO) =
        DravoriaSdkLog(tag, message, severity, DravoriaSdkLogModule.CAMERA, "1.2.3")

    private fun rows(path: String = log.currentBufferFilePath) = File(path).readLines()

    private fun files(directory: String) = File(directory).listFiles()?.map { it.name }.orEmpty()

    /** Writes one log of its own to a fresh buffer, then keeps the library's own logs out of it. */
    private suspend fun bufferOneLog(tag: String) {
        configuration.appendToFileEnabled = false
        // A write already under way when appending stops may come after the deletion: delete again.
        waitUntil { log.deleteAll(); Thread.sleep(100); !File(log.directoryPath).exists() }
        configuration.appendToFileEnabled = true
        // Appending is on only for this one entry, so the buffer holds exactly one row of the
        // test's own.
        log.suspendAdd(entry(tag))
        configuration.appendToFileEnabled = false
        log.handler = handler
        log.initialize(handler)
    }

    private fun waitForRun() {
        // The pause lets a run that start or sync has just set off begin. Waiting on isRunning
        // alone could pass before that run starts.
        Thread.sleep(300)
        waitUntil { !log.isRunning.value }
    }

    @Test
    fun `add writes csv rows after the header to the buffer file`() = runBlocking {
        // Registration and a fetched IP give the rows a device id and an address to carry.
        authenticate()
        sdk_common.ip.fetch()
        waitUntil { sdk_common.ip.lastUpdated.value != null }

        // The message holds a comma and double quotes. The row assertion below shows the quotes
        // turned into single quotes and the comma kept inside the quoted field.
        log.suspendAdd(entry("first", "hello, \"world\""))
        log.add(entry("second"))
        log.addMultiple(listOf(entry("third"), entry("fourth")))
        log.suspendAddMultiple(listOf(entry("fifth")))
        // add and addMultiple do not suspend and write later, so the test waits for their rows;
        // the suspend forms have written theirs on return.
        waitUntil { listOf("second", "third", "fourth").all { tag -> rows().any { it.contains("\"$tag\"") } } }

        val lines = rows()
        assertEquals(DravoriaSdkLogCsv.formattedColumns, lines.first())
        val row = lines.single { it.contains("\"first\"") }
        val deviceId = sdk_common.auth.authentication!!.id
        assertTrue(row, row.contains(",\"$deviceId\","))
        assertTrue(row, row.contains(",\"CAMERA\",\"1.2.3\",\"127.0.0.1\",\"${sdk_common.ip.lastUpdated.value}\","))
        assertTrue(row, row.endsWith(",\"yes\",\"first\",\"hello, 'world'\",\"INFO\""))
        val tags = listOf("first", "second", "third", "fourth", "fifth")
        val ownRows = lines.filter { line -> tags.any { line.contains("\"$it\"") } }
        assertEquals(5, ownRows.size)
        // All five rows share one value in their first column.
        assertEquals(1, ownRows.map { it.substringBefore(",") }.toSet().size)
        // currentBufferFileSize follows the file's byte length.
        assertEquals(File(log.currentBufferFilePath).length(), log.currentBufferFileSize)
    }

    @Test
    fun `logs below the severity are dropped, the rest printed, and a full buffer goes to pending`() = runBlocking {
        // With WARNING as the threshold, the DEBUG entry is dropped and the ERROR entry is kept.
        configuration.severity = DravoriaSdkLogSeverity.WARNING
        val printed = ByteArrayOutputStream()
        val out = System.out
        // System.out is captured to check the printed line and is put back in finally, even if the
        // add throws.
        System.setOut(PrintStream(printed, true))
        try {
            log.suspendAddMultiple(listOf(entry("low", severity = DravoriaSdkLogSeverity.DEBUG), entry("high", severity = DravoriaSdkLogSeverity.ERROR)))
        } finally {
            System.setOut(out)
        }
        // Printed form: [tag][SEVERITY][MODULE][version] message.
        assertTrue(printed.toString().contains("[high][ERROR][CAMERA][1.2.3] message"))
        assertFalse(printed.toString().contains("[low]"))
        assertTrue(rows().any { it.contains("\"high\"") })
        assertFalse(rows().any { it.contains("\"low\"") })

        // The limit is set to the current size, so the next row cannot fit. The old buffer then
        // moves to pending, and a new buffer starts with the header and the new row.
        configuration.bufferFileSize = log.currentBufferFileSize
        log.suspendAdd(entry("next", severity = DravoriaSdkLogSeverity.ERROR))
        val pending = File(log.pendingDirectoryPath).listFiles()!!.single()
        assertTrue(pending.name.matches(Regex("\\d+_1_0\\.csv")))
        assertTrue(pending.readLines().any { it.contains("\"high\"") })
        assertEquals(DravoriaSdkLogCsv.formattedColumns, rows().first())
        assertTrue(rows()[1].contains("\"next\""))
    }

    @Test
    fun `start uploads each pending file with the stored credentials and deletes it`() = runBlocking {
        authenticate()
        sdk_common.auth.init()
        bufferOneLog("upload")

        log.start()
        assertTrue(log.isStarted.value)
        assertNotNull(log.nextRunAt.value)
        // start uploads without a sync call. The credentials passed are the ones init stored in
        // the settings.
        waitUntil { uploads.any { it.first.contains("\"upload\"") } }
        assertEquals(sdk_common.auth.settings!!.credentials, uploads.first().second)
        waitUntil { files(log.pendingDirectoryPath).isEmpty() && !File(log.currentBufferFilePath).exists() }

        log.stop()
        assertFalse(log.isStarted.value)
        // nextRunAt is set only while the service is started.
        assertNull(log.nextRunAt.value)
    }

    @Test
    fun `failures raise the retry count, then move the file to the error folder`() = runBlocking {
        authenticate()
        sdk_common.auth.init()
        // With two tries allowed and every upload throwing, the first failure renames the pending
        // file to end in _1_1. The second failure moves it to the error folder, where its name
        // ends in _1_0 again.
        configuration.maxRetryCount = 2
        answer = { throw IOException("bucket refused") }
        bufferOneLog("retry")

        log.start()
        waitUntil { files(log.pendingDirectoryPath).singleOrNull()?.endsWith("_1_1.csv") == true }
        waitForRun()
        log.sync()
        waitUntil { files(log.pendingDirectoryPath).isEmpty() && files(log.errorDirectoryPath).size == 1 }
        val errorFile = files(log.errorDirectoryPath).single()
        assertTrue(errorFile.endsWith("_1_0.csv"))

        // A null answer leaves the file where it is; error files are tried again on start.
        answer = { null }
        waitForRun()
        log.stop()
        log.start()
        // Three uploads: two failed tries and the one that answered null after the restart.
        waitUntil { uploads.size == 3 }
        waitForRun()
        assertEquals(listOf(errorFile), files(log.errorDirectoryPath))

        answer = { it }
        // The error file is retried only with includeErrorFiles; with a successful answer it
        // leaves the folder.
        log.sync(includeErrorFiles = true)
        waitUntil { files(log.errorDirectoryPath).isEmpty() }
        assertTrue(uploads.all { it.first.contains("\"retry\"") })
    }

    @Test
    fun `nothing is uploaded before start, offline or without credentials`() = runBlocking {
        authenticate()
        sdk_common.auth.init()
        bufferOneLog("wait")

        // sync before start uploads nothing.
        log.sync()
        waitForRun()
        // With the server down the service counts as offline, so the started run uploads nothing.
        stub.stop()
        log.start()
        waitForRun()
        log.stop()

        restartStub()
        // Without credentials nothing is uploaded either, so the single pending file is still
        // there at the end.
        sdk_common.auth.clear()
        log.start()
        waitForRun()
        assertTrue(uploads.isEmpty())
        assertEquals(1, files(log.pendingDirectoryPath).size)
    }

    @Test
    fun `deleteAll removes the logs folder named by the paths`() = runBlocking {
        // Every path sits under the application's cache folder.
        val logs = RuntimeEnvironment.getApplication().cacheDir.absolutePath + "/logs"
        assertEquals(logs, log.directoryPath)
        assertEquals("$logs/pending", log.pendingDirectoryPath)
        assertEquals("$logs/error", log.errorDirectoryPath)
        assertEquals("$logs/buffer_1.csv", log.currentBufferFilePath)

        log.suspendAdd(entry("gone"))
        // Appending is turned off so that later log rows cannot recreate the folder after the
        // deletion.
        configuration.appendToFileEnabled = false
        assertTrue(File(log.currentBufferFilePath).exists())
        Thread.sleep(200) // lets writes already under way finish
        log.deleteAll()
        waitUntil { !File(logs).exists() }
        // The tracked buffer size is reset with the files.
        assertEquals(0L, log.currentBufferFileSize)
    }
}
