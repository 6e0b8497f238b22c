/*
 * Represents one SDK log entry and round-trips it through JSON with a single shared
 * kotlinx.serialization configuration.
 */
package dravoria.sdk.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class DravoriaSdkLog(
    val tag: String,
    val message: String,
    val severity: DravoriaSdkLogSeverity,
    val module: DravoriaSdkLogModule? = null,
    val moduleVersion: String = "",
) {
    fun toJson(): String {
        return jsonConfig.encodeToString(serializer(), this)
    }

    fun withModuleVersion(): Boolean {
        // A version made only of whitespace, or the empty default, counts as absent.
        return moduleVersion.trim().isNotEmpty()
    }

    companion object {
        private val jsonConfig = Json {
            // Lets fromJson skip fields this class lacks instead of throwing.
            ignoreUnknownKeys = true
        }

        fun fromJson(json: String): DravoriaSdkLog {
            return jsonConfig.decodeFromString(
                deserializer = serializer(),
                string = json,
            )
        }
    }
}
