/*
 * Singleton helper over java.io.File that creates, writes, reads, lists, sizes and deletes paths,
 * and also answers disk-space queries. Writes create missing parent directories and the file
 * first, and a failed creation throws DravoriaSdkCommonException. The read-style calls answer a
 * missing path with a neutral value instead: an empty string, 0, an empty list or false.
 */
package dravoria.sdk.common.util

import dravoria.sdk.common.DravoriaSdkContextProvider
import dravoria.sdk.common.exception.DravoriaSdkCommonException
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

internal class FileUtil private constructor() {

    fun tryCreate(path: String) {
        val file = File(path)
        val result = file.createNewFile()
        // createNewFile returns false when the file already exists, so this throws for an existing
        // path as well as on a real failure.
        if (result.not()) throw DravoriaSdkCommonException("error creating the file $path")
    }

    fun write(path: String, content: String, append: Boolean = false) {
        val file = File(path)
        createFile(file)
        // append false truncates any existing content and true adds to the end; use closes the
        // writer even if write throws.
        BufferedWriter(FileWriter(file, append)).use { it.write(content) }
    }

    fun getContent(path: String): String {
        val file = File(path)
        var content = ""
        if (file.exists()) {
            content = file.readText()
        }
        return content
    }

    fun getList(path: String): List<String> {
        val file = File(path)
        val result = mutableListOf<String>()
        if (file.exists()) {
            // listFiles returns null for a plain file, so that case gives an empty list; only
            // direct children are returned, not nested ones.
            file.listFiles()?.forEach { result.add(it.absolutePath) }
        }
        return result
    }

    fun getSize(path: String): Long {
        val file = File(path)
        return if (file.exists()) {
            file.length()
        } else {
            0
        }
    }

    fun delete(path: String): Boolean {
        val file = File(path)
        if (file.exists()) {
            // The contents are removed recursively first because File.delete fails on a non-empty
            // directory; the method returns false only when the path is missing.
            if (file.isDirectory) {
                deleteDirectory(path)
            }
            file.delete()
        } else {
            println("Cant delete the file $path because it not exists")
            return false
        }
        return true
    }

    fun tryDelete(path: String): Boolean {
        return try {
            delete(path)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    private fun deleteDirectory(path: String) {
        val file = File(path)
        if (file.exists()) {
            if (file.isDirectory) {
                file.listFiles()?.forEach { directoryFile ->
                    if (directoryFile.isDirectory) {
                        deleteDirectory(directoryFile.path)
                    } else {
                        directoryFile.delete()
                    }
                }
            }
            file.delete()
        }
    }

    fun getCacheDirectoryPath(): String {
        val context = DravoriaSdkContextProvider.instance.context
        return context.cacheDir.absolutePath
    }

    private fun createDir(file: File) {
        val dir = file.parentFile
        // mkdirs creates every missing ancestor, and a bare file name with no parent skips this
        // step.
        if (dir != null && !dir.exists()) {
            val result = dir.mkdirs()
            if (result.not()) throw DravoriaSdkCommonException("Unable to create the dirs for the file ${file.absolutePath}")
            println("Dir ${file.parentFile?.path} created")
        }
    }

    private fun createFile(file: File) {
        createDir(file)
        // An existing file is left as it is, so a write with append keeps its earlier content.
        if (file.exists().not()) {
            val result = file.createNewFile()
            if (result.not()) throw DravoriaSdkCommonException("Unable to create the file $file")
            println("File ${file.path} created")
        }
    }

    fun isEmpty(path: String): Boolean {
        // A missing path also counts as empty, because getSize returns 0 for it.
        return getSize(path) == 0L
    }

    fun exists(path: String): Boolean {
        val file = File(path)
        return file.exists()
    }

    fun getFileName(path: String, withExtension: Boolean = true): String {
        val file = File(path)
        return if (file.exists()) {
            if (withExtension) file.name else file.nameWithoutExtension
        } else {
            println("[file-utils] Cant get file name from $path because it not exists")
            ""
        }
    }

    fun getFileExtension(path: String): String {
        val file = File(path)
        return if (file.exists()) {
            file.extension
        } else {
            ""
        }
    }

    fun getFolderSizePercentage(path: String): Float {
        val totalSpace = getFolderTotalSpace(path)

        // File.totalSpace is 0 for a path that names no partition, and returning early avoids
        // dividing by zero; otherwise the result is the free fraction between 0 and 1, e.g. 25
        // free of 100 total gives 0.25.
        if (totalSpace == 0L) return 0f

        val freeSpace = getFolderFreeSpace(path)

        return freeSpace.toFloat() / totalSpace
    }

    fun getFolderFreeSpace(path: String): Long {
        val directory = File(path)
        return directory.freeSpace
    }

    fun getFolderTotalSpace(path: String): Long {
        val directory = File(path)
        return directory.totalSpace
    }

    companion object {
        val instance = FileUtil()
    }
}
