/*
 * Holds two feature flags and storage credentials and converts them to and from JSON text through
 * one shared kotlinx.serialization configuration.
 */
package dravoria.sdk.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class DravoriaSdkSettings(
    val cameraModule: Boolean,
    val noiseCancelling: Boolean,
    val credentials: DravoriaSdkStorageCredentials,
) {
    fun toJson(): String {
        return jsonConfig.encodeToString(this)
    }

    companion object {
        private val jsonConfig = Json {
            // Lets fromJson accept JSON with keys this class lacks instead of throwing, though
            // missing fields still fail.
            ignoreUnknownKeys = true
        }

        fun fromJson(json: String): DravoriaSdkSettings {
            return jsonConfig.decodeFromString(json)
        }
    }
}
