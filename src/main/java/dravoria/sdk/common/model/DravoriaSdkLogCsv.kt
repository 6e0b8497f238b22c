package dravoria.sdk.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class DravoriaSdkLogCsv(
    /** Session UID */
    val sessionUID: String,

    /** Device identifier */
    val deviceId: String,

    /** Unix time timestamp */
    val timestamp: Long,

    /** OS/Platform */
    val platform: String,

    /** Device model */
    val model: String,

    /** Device brand */
    val brand: String,

    /** OS version */
    val osVersion: String,

    /** DravoRia SDK Commons version */
    val commonsVersion: String,

    /** SDK module which generated the log */
    val module: String,

    /** version of the module which generated the log */
    val moduleVersion: String,

    /** IP if available */
    val ip: String,

    /** Unix time timestamp the last time the IP was set */
    val ipLastUpdated: Long?,

    /** Network type for the device */
    val network: DravoriaSdkNetworkType,

    /** If the app generated the log was on foreground */
    val foreground: Boolean,

    /** Tag of the log */
    val tag: String,

    /** Message of the log */
    val message: String,

    /** Severity of the log */
    val severity: DravoriaSdkLogSeverity,
) {
    fun toJson(): String {
        return Json.encodeToString(this)
    }

    fun getFormatted(): String {

        // Field order must match the `columns` header. A null `ipLastUpdated` is written as an
        // empty quoted field, and `foreground` as "yes" or "no".
        return listOf(
            sessionUID,
            deviceId,
            timestamp.toString(),
            platform,
            model,
            brand,
            osVersion,
            commonsVersion,
            module,
            moduleVersion,
            ip,
            ipLastUpdated?.toString() ?: "",
            network.name,
            if (foreground) "yes" else "no",
            tag,
            message,
            severity.name,
        )
            .map { sanitize(it) }
            .joinToString(DELIMITER)
    }

    /**
     * Embedded double quotes become single quotes so each field can be wrapped in double quotes,
     * keeping commas inside a value in one column. Outer whitespace and common indentation are
     * trimmed.
     */
    private fun sanitize(message: String): String {
        val m = message.replace("\"", "'").trimIndent().trim()
        return "\"$m\""
    }

    companion object {

        const val VERSION = 1

        private const val DELIMITER = ","

        private val columns = listOf(
            "sessionUID",
            "deviceId",
            "timestamp",
            "platform",
            "model",
            "brand",
            "osVersion",
            "commonsVersion",
            "module",
            "moduleVersion",
            "ip",
            "ipLastUpdated",
            "network",
            "foreground",
            "tag",
            "message",
            "severity",
        )

        /**
         * The header row is built once, on first use. Unlike data rows, its names are not quoted.
         */
        val formattedColumns by lazy {
            columns.joinToString(DELIMITER)
        }

        /**
         * Unknown keys are ignored, so JSON that carries extra fields still decodes.
         */
        private val jsonConfig = Json {
            ignoreUnknownKeys = true
        }

        fun fromJson(json: String): DravoriaSdkLogCsv {
            return jsonConfig.decodeFromString(json)
        }
    }
}
