/*
 * Appends CSV log lines to a rolling buffer file and turns finished buffers into pending files for
 * export. For each line it checks the buffer's size against configuration.log.bufferFileSize and
 * moves a full buffer into the pending directory under a timestamped name. It then writes the CSV
 * header into an empty buffer and appends the line. closeBuffer first moves buffers left by an
 * older CSV version, then the current one. Every public operation runs under one Mutex, so
 * appends, closes, deletions and info writes do not interleave on the files.
 */
package dravoria.sdk.common.repository.log

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import dravoria.sdk.common.model.DravoriaSdkConfiguration
import dravoria.sdk.common.model.DravoriaSdkLogCsv
import dravoria.sdk.common.util.FileUtil
import dravoria.sdk.common.util.LogFileUtil

/**
 * Repository implementation for logs
 */
internal class LogRepositoryImpl(
    private val configuration: DravoriaSdkConfiguration,
) : LogRepository {
    // //////////////////////////////////////////////////////
    // Global values
    // //////////////////////////////////////////////////////
    init {
        println("LogRepositoryImpl created")
    }

    /**
     * kotlinx Mutex is not reentrant, so only the public methods take it; add delegates to
     * addMultiple, and the private process helpers run under the lock their caller already holds.
     */
    private val fileLock = Mutex()

    // //////////////////////////////////////////////////////
    // Private util methods
    // //////////////////////////////////////////////////////

    private fun debugLog(message: String) {
        if (configuration.debug) {
            println("[log-repository] $message")
        }
    }

    // //////////////////////////////////////////////////////
    // Properties
    // //////////////////////////////////////////////////////
    override val directoryPath: String
        get() = LogFileUtil.instance.directoryPath
    override val pendingDirectoryPath: String
        get() = LogFileUtil.instance.pendingDirectoryPath
    /**
     * The buffer name carries the CSV format version, which processCloseOldVersionBufferFiles
     * compares against to find buffers written in an older format.
     */
    override val currentBufferFilePath: String
        get() = "$directoryPath/${LogFileUtil.instance.generateBufferFileName(DravoriaSdkLogCsv.VERSION)}"
    override val currentBufferFileSize: Long
        get() = FileUtil.instance.getSize(currentBufferFilePath)
    override val infoFilePath: String
        get() = "$directoryPath/info.txt"
    override val infoFileSize: Long
        get() = FileUtil.instance.getSize(infoFilePath)

    // //////////////////////////////////////////////////////
    // Methods
    // //////////////////////////////////////////////////////

    override suspend fun add(line: String) {
        // Goes through addMultiple so a single line gets the same rotation, header and locking as
        // a batch.
        addMultiple(listOf(line))
    }

    override suspend fun addMultiple(lines: List<String>) {
        fileLock.withLock {
            lines.forEach { line ->
                try {
                    val maxFileSize = configuration.log.bufferFileSize
                    // Size is measured before the write, so a buffer at 750 of 1000 bytes takes
                    // the next line even if that pushes it past 1000; only the following line
                    // triggers rotation.
                    val completionPercentage = (currentBufferFileSize.toDouble() / maxFileSize.toDouble()) * 100
                    val isCompleted = completionPercentage >= 100
                    if (isCompleted) {
                        debugLog("Detected buffer file completed. Closing it")
                        processCloseBufferFile(currentBufferFilePath)
                    }

                    // Checked after rotation, so the replacement for a buffer that was just moved
                    // away starts with the header before any line.
                    val isEmpty = currentBufferFileSize == 0L
                    if (isEmpty) {
                        debugLog("Detected buffer file empty. Adding headers")
                        // Written without append, so the header begins the file; both the header
                        // and the lines end with CRLF.
                        FileUtil.instance.write(
                            path = currentBufferFilePath,
                            content = "${DravoriaSdkLogCsv.formattedColumns}\r\n",
                        )
                    }

                    FileUtil.instance.write(
                        path = currentBufferFilePath,
                        content = "$line\r\n",
                        append = true,
                    )

                    debugLog("[add] Line added to file $currentBufferFilePath")
                } catch (e: Exception) {
                    debugLog("[add] Error appending log $e")
                    debugLog("[add] path: $currentBufferFilePath")
                    e.printStackTrace()
                }
            }
        }
    }

    override suspend fun closeBuffer() {
        fileLock.withLock {
            // The old-version pass skips buffers of the current version, so the current buffer is
            // closed only by the direct call after it.
            processCloseOldVersionBufferFiles()
            processCloseBufferFile(currentBufferFilePath)
            debugLog("[close-buffer] Buffer closed")
        }
    }

    override suspend fun deleteAll() {
        fileLock.withLock {
            // directoryPath holds both the buffer and the info file, so this clears both.
            FileUtil.instance.delete(directoryPath)
            debugLog("[delete-all] all files deleted")
        }
    }

    override suspend fun addToInfo(line: String) {
        fileLock.withLock {
            // The info file gets no header and is not rotated by addMultiple; it grows with each
            // call.
            FileUtil.instance.write(
                path = infoFilePath,
                content = "$line\r\n",
                append = true,
            )
        }
    }

    /**
     * Scans directoryPath for files with the log extension whose embedded version differs from
     * DravoriaSdkLogCsv.VERSION, and turns each into a pending file that keeps its old version.
     */
    private fun processCloseOldVersionBufferFiles() {
        val files = FileUtil.instance.getList(directoryPath)
        files.forEach { path ->
            val exists = FileUtil.instance.exists(path)
            if (!exists) {
                return@forEach
            }
            val bufferName = FileUtil.instance.getFileName(
                path = path,
                withExtension = true,
            )
            try {
                val fileExtension = FileUtil.instance.getFileExtension(path)
                if (fileExtension != LogFileUtil.instance.extension) {
                    return@forEach
                }
                val version = LogFileUtil.instance.getBufferFileVersion(path)
                val currentVersion = DravoriaSdkLogCsv.VERSION
                if (version == currentVersion) {
                    return@forEach
                }
                debugLog("[process-close-old-buffer] Found an old buffer file. Current version: $currentVersion. File version: $version. Closing it")
                processCloseBufferFile(path)
            } catch (e: Exception) {
                debugLog("[process-close-old-buffer] Error trying to close old version buffer file $bufferName")
                e.printStackTrace()
                FileUtil.instance.tryDelete(path)
                debugLog("[process-close-old-buffer] File $bufferName deleted")
            }
        }
    }

    /**
     * Copies a non-empty buffer's full content into a new pending file, then deletes the buffer;
     * it returns quietly if the path does not exist.
     */
    private fun processCloseBufferFile(path: String) {
        val exists = FileUtil.instance.exists(path)
        if (!exists) return
        val bufferName = FileUtil.instance.getFileName(
            path = path,
            withExtension = true,
        )
        try {
            val version = LogFileUtil.instance.getBufferFileVersion(path)
            val fileSize = FileUtil.instance.getSize(path)
            // A buffer holding only the header is not empty here, because the header ends with
            // CRLF, so it is still moved to pending.
            if (fileSize != 0L) {
                // The pending name is built from the close time in epoch milliseconds, the
                // buffer's version and retry count 0.
                val fileId = Clock.System.now().toEpochMilliseconds().toString()
                val fileName = LogFileUtil.instance.generateFileName(
                    id = fileId,
                    version = version,
                    retryCount = 0,
                )
                val destinationPath = "$pendingDirectoryPath/$fileName"
                val content = FileUtil.instance.getContent(path)
                // Written without append under a fresh name; if this write or the read above
                // throws, the catch below still deletes the buffer.
                FileUtil.instance.write(
                    path = destinationPath,
                    content = content,
                )
                debugLog("[process-close-buffer] Temp file $fileName created")
                FileUtil.instance.tryDelete(path)
                debugLog("[process-close-buffer] Buffer file $bufferName deleted")
            } else {
                FileUtil.instance.tryDelete(path)
                debugLog("[process-close-buffer] Buffer file $bufferName deleted because its empty")
            }
        } catch (e: Exception) {
            debugLog("[process-close-buffer] Error trying to close buffer file $bufferName")
            e.printStackTrace()
            // The buffer is deleted on any error, so a later close does not meet the same file
            // again; its lines are discarded.
            FileUtil.instance.tryDelete(path)
            debugLog("[process-close-buffer] Buffer file $bufferName deleted")
        }
    }
}
