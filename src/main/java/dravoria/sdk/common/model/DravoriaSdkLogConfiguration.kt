package dravoria.sdk.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Represents the configuration settings for DravoriaSdk logging.
 *
 * @property syncInterval The interval interval for synchronizing logs.
 * @property syncDelayInterval The interval delay for delay synchronizing logs.
 * @property printEnabled Flag indicating whether log printing is enabled.
 * @property appendToFileEnabled Flag indicating whether appending logs to a file is enabled.
 * @property severity The severity level of logs to capture.
 * @property bufferFileSize The size of the buffer file for storing logs.
 * @property maxRetryCount The maximum number of retry attempts for log synchronization.
 * @property minFreeSpace The minimum free space required in the file system for log storage.
 */
@Serializable
data class DravoriaSdkLogConfiguration(

    var syncInterval: Long,

    var syncDelayInterval: Long,

    var printEnabled: Boolean,

    var appendToFileEnabled: Boolean,

    var severity: DravoriaSdkLogSeverity,

    var bufferFileSize: Long,

    var maxRetryCount: Int,

    var minFreeSpace: Long,
) {

    companion object {

        /**
         * Unknown keys are skipped, so JSON carrying extra fields still decodes; every property
         * lacks a default, so a missing one still fails.
         */
        private val jsonConfig = Json {
            ignoreUnknownKeys = true
        }

        /**
         * Throws a serialization exception on malformed JSON, a missing field or an unknown
         * severity name.
         */
        fun fromJson(json: String) = jsonConfig.decodeFromString<DravoriaSdkLogConfiguration>(json)

    }

    /**
     * Uses the same Json instance as fromJson, so the output decodes back; severity is written by
     * its constant name.
     */
    fun toJson(): String = jsonConfig.encodeToString(this)

}
