/*
 * Holds a mutable polling interval and enabled flag, converted to and from JSON through one shared
 * private Json configuration that ignores extra keys.
 */
package dravoria.sdk.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class DravoriaSdkIpConfiguration(
    var interval: Long,
    var enabled: Boolean
) {

    fun toJson(): String {
        return jsonConfig.encodeToString(this)
    }

    companion object {
        private val jsonConfig: Json = Json {
            ignoreUnknownKeys = true
        }

        /**
         * Neither field has a default, so JSON missing either interval or enabled fails to decode.
         */
        fun fromJson(json: String): DravoriaSdkIpConfiguration {
            return jsonConfig.decodeFromString<DravoriaSdkIpConfiguration>(string = json)
        }
    }

}
