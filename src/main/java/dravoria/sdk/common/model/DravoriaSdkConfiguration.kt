/*
 * Holds the SDK settings and converts them to and from JSON through one shared Json instance.
 */
package dravoria.sdk.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class DravoriaSdkConfiguration(
    var debug: Boolean,
    var tokenExtraSec: Int,
    var authValidPeriod: Long,
    var ip: DravoriaSdkIpConfiguration,
    var log: DravoriaSdkLogConfiguration,
    var settingsBoxName: String = "dravoria-sdk-common-settings",
) {
    fun toJson(): String {
        return jsonConfig.encodeToString(this)
    }

    companion object {
        private val jsonConfig = Json {
            // Extra fields in input JSON are skipped on decode; a missing field without a default,
            // such as debug, still makes fromJson throw.
            ignoreUnknownKeys = true
        }

        fun fromJson(json: String): DravoriaSdkConfiguration {
            return jsonConfig.decodeFromString(json)
        }
    }
}
