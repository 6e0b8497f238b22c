package dravoria.sdk.common.repository.log

/**
 * Handles the storage and manipulation of
 * log files.
 *
 * ```log file``` is a file where all register logs are added.
 * Each time a line is added to a buffer, the current file increases in size.
 *
 * When it reaches the maximun size, it closes it and creates a new one.
 *
 * ```pending file``` is a log file that is ready to be exported.
 */
internal interface LogRepository {
    /**
     * Directory path that will be used to store files.
     */
    val directoryPath: String

    /**
     * Directory path that will be used to store pending files.
     */
    val pendingDirectoryPath: String

    /**
     * Current buffer file path.
     */
    val currentBufferFilePath: String

    /**
     * Current buffer file size.
     */
    val currentBufferFileSize: Long

    /**
     * Path to the info file.
     */
    val infoFilePath: String

    /**
     * Info file size.
     */
    val infoFileSize: Long

    /**
     * Appends a single log line to the current
     * log file.
     *
     * @param line The line to append to the file.
     */
    suspend fun add(line: String)

    /**
     * Appends multiple log line to the current
     * log file.
     *
     * @param lines The lines to append to the file.
     */
    suspend fun addMultiple(lines: List<String>)

    /**
     * Closes current buffer and turns
     * it into a pending file.
     */
    suspend fun closeBuffer()

    /**
     * Delete all files.
     */
    suspend fun deleteAll()

    /**
     * Appends a line to the info file.
     */
    suspend fun addToInfo(line: String)
}
