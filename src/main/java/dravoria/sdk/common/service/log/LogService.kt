package dravoria.sdk.common.service.log

import kotlinx.coroutines.flow.StateFlow
import dravoria.sdk.common.model.DravoriaSdkLog
import dravoria.sdk.common.service.log.interfaces.LogFileUploadHandler

/**
 * Collects SDK logs and hands files to the handler. State is exposed as StateFlows so callers can
 * observe changes.
 */
interface LogService {
    // Handler
    var handler: LogFileUploadHandler?

    // Initialization
    val isInitialized: StateFlow<Boolean>

    // Is Started
    val isStarted: StateFlow<Boolean>

    // Is running
    val isRunning: StateFlow<Boolean>

    // Directory Path
    val directoryPath: String

    // Pending Directory Path
    val pendingDirectoryPath: String

    // Buffer file path
    val currentBufferFilePath: String

    // Buffer file size
    val currentBufferFileSize: Long

    // Error directory path
    val errorDirectoryPath: String

    // Next run at
    val nextRunAt: StateFlow<Long?>

    fun add(log: DravoriaSdkLog)

    /**
     * Suspending counterpart of add, for callers already inside a coroutine.
     */
    suspend fun suspendAdd(log: DravoriaSdkLog)

    /**
     * Takes a whole list in one call instead of repeated add calls.
     */
    fun addMultiple(logs: List<DravoriaSdkLog>)

    suspend fun suspendAddMultiple(logs: List<DravoriaSdkLog>)

    // Initialize
    fun initialize(handler: LogFileUploadHandler)

    // Start
    fun start()

    // Stop
    fun stop()

    // Sync
    fun sync(
        includeErrorFiles: Boolean = false
    )

    fun deleteAll()
}
