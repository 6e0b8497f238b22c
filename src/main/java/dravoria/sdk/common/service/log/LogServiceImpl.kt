/*
 * Turns SDK log entries into formatted CSV lines written through the log repository, and
 * periodically uploads the closed log files through an injected upload handler. Logs arrive
 * through the add methods. Each is filtered by severity, optionally printed, and appended together
 * with session, device, network and IP data. initialize must run before start. start arms a
 * repeating timer whose ticks call sync, and each sync closes the current buffer, then uploads
 * pending files (and optionally error files) one at a time, pausing between files. The
 * isInitialized, isStarted and isRunning flows gate these steps, and a failed upload either
 * renames the file with a higher retry count or moves it to the error folder.
 */
package dravoria.sdk.common.service.log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import dravoria.sdk.common.exception.DravoriaSdkCommonException
import dravoria.sdk.common.model.DravoriaSdkConfiguration
import dravoria.sdk.common.model.DravoriaSdkLog
import dravoria.sdk.common.model.DravoriaSdkLogCsv
import dravoria.sdk.common.model.DravoriaSdkLogModule
import dravoria.sdk.common.model.DravoriaSdkLogSeverity
import dravoria.sdk.common.repository.log.LogRepository
import dravoria.sdk.common.service.log.interfaces.LogFileUploadHandler
import dravoria.sdk.common.service.log.interfaces.LogServiceAuthenticationProviderInterface
import dravoria.sdk.common.service.log.interfaces.LogServiceConnectivityProviderInterface
import dravoria.sdk.common.service.log.interfaces.LogServiceIpProviderInterface
import dravoria.sdk.common.shared.BuildConfig
import dravoria.sdk.common.util.ApplicationForegroundCheckerUtil
import dravoria.sdk.common.util.FileUtil
import dravoria.sdk.common.util.LogFileUtil
import dravoria.sdk.common.util.TimerUtil
import dravoria.sdk.common.util.DravoriaSdkDeviceUtil
import dravoria.sdk.common.util.DravoriaSdkNetworkUtil
import dravoria.sdk.common.util.UuidUtil

internal class LogServiceImpl(
    private val logRepository: LogRepository,
    private val ipProvider: LogServiceIpProviderInterface,
    private val connectivityProvider: LogServiceConnectivityProviderInterface,
    private val authenticationProvider: LogServiceAuthenticationProviderInterface,
    private val configuration: DravoriaSdkConfiguration
) : LogService {

    /**
     * Repeating timer that drives the periodic sync; it is stopped in stop and before every new
     * start.
     */
    private val timerUpload = TimerUtil()

    override var handler: LogFileUploadHandler? = null

    /**
     * Every fire-and-forget call (addMultiple, sync, deleteAll) launches its work here, so those
     * methods return before the work is done.
     */
    private var scope = CoroutineScope(Dispatchers.IO)

    /**
     * Set once by initialize; start and every sync run refuse to proceed while it is false.
     */
    override var isInitialized: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * True from a successful start until stop; valid() rechecks it before each file, so stop also
     * ends a run in progress between files.
     */
    override var isStarted: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * True only while processStartService is between its compareAndSet and markServiceNotRunning.
     */
    override var isRunning: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Epoch milliseconds of the next expected timer tick; null while stopped.
     */
    override val nextRunAt = MutableStateFlow<Long?>(null)

    /**
     * Generated once per instance in init and written into every CSV entry, so all logs from this
     * service share one session id.
     */
    private var sessionUID: String = ""

    init {
        println("LogServiceImpl created")

        sessionUID = UuidUtil.instance.uuid
    }

    // Save directory

    override val directoryPath: String get() {
        return logRepository.directoryPath
    }

    override val pendingDirectoryPath: String get() {
        return logRepository.pendingDirectoryPath
    }

    override val currentBufferFilePath: String get() {
        return logRepository.currentBufferFilePath
    }

    override val currentBufferFileSize: Long get() {
        return logRepository.currentBufferFileSize
    }

    // Error folder

    override val errorDirectoryPath: String get() {
        // Unlike the other paths, this comes from LogFileUtil rather than the repository;
        // processFile recognises error files by whether their path contains this string.
        return LogFileUtil.instance.errorDirectoryPath
    }

    private fun debugLog(message: String) {
        if (configuration.debug) {
            println("[log-service] $message")
        }
    }

    /**
     * Checks run in order: not initialized, already started, then a non-positive interval. Each of
     * these returns without setting isStarted. For example, with syncInterval 60000, nextRunAt
     * becomes now + 60000, and each tick recomputes it before calling sync(false). The start then
     * ends with an immediate sync that includes error files.
     */
    override fun start() {
        if (!isInitialized.value) {
            debugLog("⚠️ Cant start the service. It's not initialized")
            return
        }

        if (isStarted.value) {
            debugLog("⚠️ Cant start the service. It's already running")
            return
        }

        val intervalUpload = configuration.log.syncInterval

        if (intervalUpload <= 0) {
            debugLog("⚠️ Cant start the service. The sync interval is <= 0. Value: $intervalUpload")
            return
        }

        debugLog("✅ Service started")

        // Save the next execution
        nextRunAt.value = Clock.System.now().toEpochMilliseconds() + intervalUpload

        // Set the timer for check
        timerUpload.stop()
        timerUpload.start(intervalUpload) {
            nextRunAt.value = Clock.System.now().toEpochMilliseconds() + intervalUpload
            sync(false)
        }

        // Mark it as started
        isStarted.value = true

        // Sincronizar ahora incluyendo los archivos de error
        sync(true)
    }

    override fun add(log: DravoriaSdkLog) {
        addMultiple(listOf(log))
    }

    override suspend fun suspendAdd(log: DravoriaSdkLog) {
        suspendAddMultiple(listOf(log))
    }

    /**
     * Each call launches its own coroutine on the IO dispatcher, so entries from separate calls
     * may be appended in a different order than the calls were made.
     */
    override fun addMultiple(logs: List<DravoriaSdkLog>) {
        scope.launch {
            suspendAddMultiple(logs)
        }
    }

    /**
     * Runs in the caller's coroutine and returns only after every entry has been printed or
     * appended.
     */
    override suspend fun suspendAddMultiple(logs: List<DravoriaSdkLog>) {
        processAppendLogToBufferFile(logs)
    }

    /**
     * A second call is ignored completely, including its handler, so the first handler stays in
     * use.
     */
    override fun initialize(handler: LogFileUploadHandler) {
        if (isInitialized.value) return

        // Mark service as initialized
        isInitialized.value = true
        this.handler = handler
    }

    /**
     * Does not cancel a run already in progress. That run stops before its next file because
     * valid() sees isStarted as false.
     */
    override fun stop() {
        debugLog("ℹ️ Service stopped")
        timerUpload.stop()
        isStarted.value = false
        nextRunAt.value = null
    }

    /**
     * If the service is not started or a run is already active, the launched run just logs and
     * returns.
     */
    override fun sync(includeErrorFiles: Boolean) {
        scope.launch {
            processStartService(includeErrorFiles)
        }
    }

    /**
     * Launched without checking isRunning, so it can overlap a sync run. processFile skips files
     * that no longer exist.
     */
    override fun deleteAll() {
        scope.launch {
            logRepository.deleteAll()
        }
    }

    private fun markServiceNotRunning() {
        debugLog("ℹ️ Service execution finished")

        isRunning.value = false
    }

    /**
     * Rechecked before every file, so a stop, going to background, losing connectivity or losing
     * credentials ends the loop between files. Only an explicit true from isOnline counts as
     * online.
     */
    private suspend fun valid(): Boolean {
        // Validar si debe iniciarse
        if (!isStarted.value) {
            debugLog("Not valid to process. Service not started")
            return false
        }

        // Validar si el SDK esta en background
        if (!ApplicationForegroundCheckerUtil.instance.foreground) {
            debugLog("Not valid to process. App in background")
            return false
        }

        // Validar si el dispositivo puede acceder a internet
        val online = connectivityProvider.isOnline()
        if (online != true) {
            debugLog("Not valid to process. App its not online")
            return false
        }

        // Validar si el SDK esta autenticado o no
        val credentials = authenticationProvider.credentials
        if (credentials == null) {
            debugLog("Not valid to process. Missing credentials")
            return false
        }

        return true
    }

    /**
     * These first two returns happen before isRunning is claimed, so they do not need to clear it.
     */
    private suspend fun processStartService(includeErrorFiles: Boolean = false) {
        if (!isInitialized.value) {
            debugLog("⚠️ Cant start to run. The service it's not initialized")
            return
        }

        if (!isStarted.value) {
            debugLog("⚠️ Cant start to run. The service it's not started")
            return
        }

        // Checked and set in one step, so two runs can't both pass. Only the returns that come
        // after this point clear isRunning again, via markServiceNotRunning.
        if (!isRunning.compareAndSet(false, true)) {
            debugLog("⚠️ Cant start to run. The service it's already running")
            return
        }

        debugLog("ℹ️ Started to process")

        if (includeErrorFiles) {
            debugLog("ℹ️ This run will not only try to upload the pending files but also the files in the error folder")
        }

        // Cerrar el archivo que esta escribiendo
        logRepository.closeBuffer()

        // Obtener archivos pendientes
        val files = FileUtil.instance.getList(pendingDirectoryPath).toMutableList()
        // Counts pending files only, taken before the error files are added. With 3 pending and 2
        // error files, the log reads "3 files and 2 error files", and 5 files are processed,
        // pending ones first.
        val filesCount = files.count()
        var errorFilesCount = 0

        if (includeErrorFiles) {
            val errorFiles = FileUtil.instance.getList(errorDirectoryPath)
            errorFilesCount = errorFiles.count()
            files.addAll(errorFiles)
        }

        if (errorFilesCount != 0) {
            debugLog("ℹ️ $filesCount files and $errorFilesCount error files to process")
        } else {
            debugLog("ℹ️ $filesCount files to process")
        }

        // Any return after the compareAndSet must call markServiceNotRunning, or every later run
        // would be rejected as already running.
        if (files.isEmpty()) {
            markServiceNotRunning()
            return
        }

        // Procesar cada uno de los archivos

        val iterator = files.iterator()
        // Works through the list once in order; a file that fails in this run is not retried until
        // a later run.
        while (iterator.hasNext()) {
            val file = iterator.next()
            val valid = valid()

            if (valid) {
                try {
                    processFile(file)
                } catch (e: Exception) {
                    debugLog("Error processing file $file. Error: $e")
                    e.printStackTrace()
                }

                // Milliseconds to wait after every processed file, including failed ones and the
                // last one in the list.
                val delay = configuration.log.syncDelayInterval
                debugLog("Wait $delay" + "ms for process the next file")
                delay(delay)
                debugLog("Ready for process next file")
            } else {
                debugLog("The service its no longer valid for run")
                break
            }
        }

        markServiceNotRunning()
    }

    /**
     * Procesar un archivo de log
     */
    private suspend fun processFile(path: String) {
        // Validar si el archivo existe
        val exists = FileUtil.instance.exists(path)
        // A file removed after the list was taken is skipped without any change to a retry count.
        if (!exists) {
            debugLog("ℹ️ $path do not exists")
            return
        }

        val maxRetryCount = configuration.log.maxRetryCount
        // Substring check on the full path, deciding whether a failure renames the file in place
        // or may move it.
        val isErrorFile = path.contains(errorDirectoryPath)
        // Only used for log messages: the path with the save directory removed.
        val name = path.replace(directoryPath, "")
        // Id and version are parsed from the current file name and reused to build the renamed
        // file.
        val id = LogFileUtil.instance.getFileId(path)
        val version = LogFileUtil.instance.getFileVersion(path)

        debugLog("ℹ️ $name process start")

        // Si es true quiere decir que todo salio bien y podemos borrar el archivo
        val result = uploadFile(path) ?: return

        // A null result from uploadFile has already returned, leaving the file untouched with its
        // retry count unchanged; only true deletes and only false counts as a failure.
        if (result) {
            // Subida completada
            debugLog("✅ $name processed. Deleting the file")
            FileUtil.instance.delete(path)
        } else {
            // Subida fallida
            val retryCount = LogFileUtil.instance.getFileRetryCount(path) + 1

            // Example with maxRetryCount 3: a stored count of 1 becomes 2 and the file is renamed
            // in pending. A stored count of 2 becomes 3 and the file moves to the error folder.
            // Error files never leave the error folder on failure; only their count grows.
            if (isErrorFile) {
                // Un archivo del folder de error se queda ahi, solo con el retry count actualizado
                increaseRetryCount(name, retryCount, id, version, path, isErrorFile)
            } else {
                // Si no es un archivo de error evaluamos si se supero el maximo de intentos
                if (retryCount >= maxRetryCount) {
                    moveToErrorFolder(name, id, version, path)
                } else {
                    increaseRetryCount(name, retryCount, id, version, path, isErrorFile)
                }
            }
        }
    }

    /**
     * Procesar un archivo para subida
     */
    private suspend fun uploadFile(path: String): Boolean? {
        // Returns true when the handler gives a URL, null when it gives none, and false on any
        // exception.
        try {
            // A missing handler or missing credentials is thrown and caught below, so it counts as
            // a failed attempt and raises the retry count.
            val handler = this.handler ?: throw DravoriaSdkCommonException("Missing log file upload handler")
            val credentials = authenticationProvider.credentials ?: throw DravoriaSdkCommonException("Missing credentials")

            val url = handler.upload(path, credentials)
            // No URL is treated as "no answer" rather than a failure: null tells processFile to
            // leave the file exactly as it is.
            if (url == null) {
                debugLog("No response for $path")
                return null
            }

            debugLog("$path uploaded to $url")
            return true
        } catch (e: Exception) {
            debugLog("Error uploading $path. Error: $e")
            e.printStackTrace()
            return false
        }
    }

    private suspend fun processAppendLogToBufferFile(logs: List<DravoriaSdkLog>) {
        val append = configuration.log.appendToFileEnabled
        val print = configuration.log.printEnabled

        // With both outputs off, nothing is validated or processed at all.
        if (!append && !print) {
            debugLog("Both append to file and print are disabled")
            return
        }

        // A log below the configured severity is skipped alone. Because forEach is inline, the
        // return for low free space leaves processAppendLogToBufferFile itself, so the rest of the
        // logs in the list are neither printed nor appended.
        logs.forEach { log ->
            if (!validateSeverityLevel(log.severity)) {
                debugLog("Cant append log because the severity ${log.severity.name} its not valid")
                return@forEach
            }

            if (print) {
                // COMMON entries omit the module version in the printed line; entries of other
                // modules include it.
                if (log.module == DravoriaSdkLogModule.COMMON) {
                    println("[${log.tag}][${log.severity.name}][${log.module}] ${log.message}")
                } else {
                    println("[${log.tag}][${log.severity.name}][${log.module}][${log.moduleVersion}] ${log.message}")
                }
            }

            // Everything in this try is per log: an exception drops only this entry, and the loop
            // continues with the next log.
            if (append) {
                try {
                    // Free space is read again for every log and compared with minFreeSpace, which
                    // the warning reports in bytes.
                    val cacheFolder = FileUtil.instance.getCacheDirectoryPath()

                    // Obtener espacio libre actual
                    val freeSpace = FileUtil.instance.getFolderFreeSpace(cacheFolder)
                    if (freeSpace < configuration.log.minFreeSpace) {
                        debugLog("⚠️ Can't write the log because your file system doesn't have at least  ${configuration.log.minFreeSpace}bytes")
                        return
                    }

                    val authentication = authenticationProvider.authentication
                    // Without an authentication the entry gets an empty id in its deviceId column.
                    val userId = authentication?.id ?: ""
                    // The timestamp records when the entry is appended, not when the log object
                    // was created.
                    val now = Clock.System.now().toEpochMilliseconds()
                    val ip = ipProvider.ip
                    val ipLastUpdated = ipProvider.lastUpdated
                    val networkType = DravoriaSdkNetworkUtil.instance.type
                    val tag = log.tag
                    val message = log.message
                    val severity = log.severity
                    val deviceOSVersion = DravoriaSdkDeviceUtil.instance.osVersion
                    val deviceOs = DravoriaSdkDeviceUtil.instance.platform
                    val deviceModel = DravoriaSdkDeviceUtil.instance.model
                    val deviceBrand = DravoriaSdkDeviceUtil.instance.brand
                    val isAppForeground = ApplicationForegroundCheckerUtil.instance.foreground
                    // A log without a module gets an empty module name.
                    val moduleName = log.module?.name ?: ""
                    val moduleVersion = log.moduleVersion

                    val logEntry =
                        DravoriaSdkLogCsv(
                            sessionUID = sessionUID,
                            deviceId = userId,
                            timestamp = now,
                            platform = deviceOs,
                            model = deviceModel,
                            brand = deviceBrand,
                            osVersion = deviceOSVersion,
                            commonsVersion = BuildConfig.VERSION,
                            module = moduleName,
                            moduleVersion = moduleVersion,
                            ip = ip,
                            ipLastUpdated = ipLastUpdated,
                            network = networkType,
                            foreground = isAppForeground,
                            tag = tag,
                            message = message,
                            severity = severity
                        )
                    // The repository receives the already formatted line; buffering and file
                    // rotation are left to it.
                    logRepository.add(logEntry.getFormatted())
                } catch (e: Exception) {
                    debugLog("Error appending log $e")
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Validar si el tipo de log que se quiere escribir cumple con el nivel mínimo
     */
    private fun validateSeverityLevel(type: DravoriaSdkLogSeverity): Boolean {
        // This depends on the declaration order of DravoriaSdkLogSeverity. With the configured
        // level at ordinal 2, severities at ordinals 0 and 1 are rejected and 2 and up pass.
        return type.ordinal >= configuration.log.severity.ordinal
    }

    /**
     * Añadirle un nivel mas al nombre del archivo y reescribirlo en su folder
     */
    private fun increaseRetryCount(
        name: String,
        retryCount: Int,
        id: String,
        version: Int,
        path: String,
        isErrorFile: Boolean
    ) {
        // Rewrites the file under a name carrying the new retry count, keeping the same id and
        // version, in the same kind of folder. The content is copied into the new file first, and
        // the original is deleted only afterwards.
        debugLog("❌ $name failed to sync. Retry count: $retryCount")

        // Crear con el nombre actualizado
        val newName = LogFileUtil.instance.generateFileName(id, version, retryCount)

        // Obtener el contenido del archivo actual
        val fileContent = FileUtil.instance.getContent(path)

        // Si es un archivo de error volver a ponerlo en el folder aunque con el retry count actualizado
        val folder = if (isErrorFile) errorDirectoryPath else pendingDirectoryPath

        // Crear el nuevo archivo en el path correspondiente
        FileUtil.instance.write("$folder/$newName", fileContent)

        // Borrar el archivo anterior
        FileUtil.instance.delete(path)
    }

    /**
     * Mueve el log al folder de error
     */
    private fun moveToErrorFolder(
        name: String,
        id: String,
        version: Int,
        path: String
    ) {
        // The file is copied into the error folder and the original is then deleted.
        debugLog("❌ $name failed to sync. Max retry count reached. Moving to error folder")

        // Crear el nuevo archivo con retry count 0
        val newName = LogFileUtil.instance.generateFileName(id, version, 0)
        // Because the new name resets the count to 0, the count of an error file counts only the
        // failures since it was moved.
        val errorFilePath = errorDirectoryPath + "/" + newName

        // The content is read and written as a whole.
        FileUtil.instance.write(errorFilePath, FileUtil.instance.getContent(path))

        // Borrar el archivo anterior
        FileUtil.instance.delete(path)
    }
}
