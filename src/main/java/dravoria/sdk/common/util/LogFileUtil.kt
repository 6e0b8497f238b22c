/*
 * Builds and parses the names of CSV log files kept under a logs folder in the cache directory,
 * which has pending and error subfolders. Regular files are named id_version_retryCount.csv and
 * buffer files buffer_version.csv. The get methods split a name on the underscore and read one
 * part by position, so they depend on the layout used by the generate methods. The positions shift
 * if an id itself contains an underscore. Parse failures are printed and rethrown to the caller.
 */
package dravoria.sdk.common.util

private const val FOLDER_NAME = "logs"
private const val PENDING_FOLDER_NAME = "pending"
private const val ERROR_FOLDER_NAME = "error"

class LogFileUtil {

    companion object {
        val instance: LogFileUtil = LogFileUtil()
    }

    private val separator = "_"
    val extension = "csv"
    val directoryPath get() = "${FileUtil.instance.getCacheDirectoryPath()}/$FOLDER_NAME"
    val pendingDirectoryPath get() = "$directoryPath/$PENDING_FOLDER_NAME"
    val errorDirectoryPath get() = "$directoryPath/$ERROR_FOLDER_NAME"

    /**
     * For example, id "abc", version 2 and retryCount 0 give "abc_2_0.csv".
     */
    fun generateFileName(id: String, version: Int, retryCount: Int): String {
        return "$id${separator}$version${separator}$retryCount.$extension"
    }

    /**
     * Returns the part before the first underscore. It throws if FileUtil cannot produce a name.
     */
    fun getFileId(path: String): String {
        try {
            val name = FileUtil.instance.getFileName(path, false)
            val partes = name.split(separator)
            return partes[0]
        } catch (error: Exception) {
            println("Error getting temp file id from $path")
            error.printStackTrace()
            throw error
        }
    }

    /**
     * A name without a second part throws IndexOutOfBoundsException, and a non-numeric part throws
     * NumberFormatException; both are rethrown after logging.
     */
    fun getFileVersion(path: String): Int {
        val name = FileUtil.instance.getFileName(path, false)
        val partes = name.split(separator)
        try {
            return partes[1].toInt()
        } catch (error: Exception) {
            println("Error getting temp file version. File: $path. Name: $name")
            error.printStackTrace()
            throw error
        }
    }

    /**
     * Reads the third underscore-separated part, so a name with fewer than three parts throws.
     */
    fun getFileRetryCount(path: String): Int {
        try {
            val name = FileUtil.instance.getFileName(path, false)
            val partes = name.split(separator)
            return partes[2].toInt()
        } catch (error: Exception) {
            println("Error getting temp file retry count from $path")
            error.printStackTrace()
            throw error
        }
    }

    /**
     * For example, version 3 gives "buffer_3.csv", whose second part getBufferFileVersion reads
     * back.
     */
    fun generateBufferFileName(version: Int): String {
        return "buffer${separator}$version.$extension"
    }

    fun getBufferFileVersion(path: String): Int {
        val name = FileUtil.instance.getFileName(path, false)
        try {
            val partes = name.split(separator)
            return partes[1].toInt()
        } catch (error: Exception) {
            println("Error getting buffer file version")
            println("Path $path")
            println("Name $name")
            error.printStackTrace()
            throw error
        }
    }


}
