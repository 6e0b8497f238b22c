/*
 * Carries one origin string to and from JSON; encoding and decoding share one private Json
 * instance that skips keys the class does not declare.
 */
package dravoria.sdk.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class DravoriaSdkIPResponse(
    val origin: String
) {

    fun toJson(): String {
        return jsonConfig.encodeToString(this)
    }

    companion object {
        private val jsonConfig: Json = Json {
            ignoreUnknownKeys = true
        }

        /**
         * Unknown keys are dropped, but input without an origin field fails to decode, since
         * origin has no default.
         */
        fun fromJson(json: String): DravoriaSdkIPResponse {
            return jsonConfig.decodeFromString<DravoriaSdkIPResponse>(string = json)
        }
    }

}
