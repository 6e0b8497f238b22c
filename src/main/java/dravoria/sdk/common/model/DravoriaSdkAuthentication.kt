/*
 * Holds an id, access token and refresh token, and converts them to and from JSON with one shared
 * configuration.
 */
package dravoria.sdk.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class DravoriaSdkAuthentication(
    val id: String,
    val accessToken: String,
    val refreshToken: String,
) {
    /**
     * Writes all three fields as JSON string properties.
     */
    fun toJson(): String = jsonConfig.encodeToString(this)

    companion object {
        // One shared instance is used for both directions, so encoding and decoding stay
        // consistent.
        private val jsonConfig =
            Json {
                // Extra keys in the input are skipped instead of failing decoding.
                ignoreUnknownKeys = true
            }

        // Throws a SerializationException when the text is malformed or lacks any of the three
        // fields.
        fun fromJson(json: String): DravoriaSdkAuthentication =
            jsonConfig.decodeFromString<DravoriaSdkAuthentication>(
                json,
            )
    }
}
