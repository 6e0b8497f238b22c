package dravoria.sdk.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Error body returned by the HTTP API, with type, title, status code, detail, instance, message and params.
 * Missing fields fall back to empty strings and a status of 400.
 */
@Serializable
data class DravoriaSdkHttpErrorResponse(
    val type: String = "",
    val title: String = "",
    val status: Int = 400,
    val detail: String = "",
    val instance: String = "",
    val message: String = "",
    val params: String = ""
) {
    /**
     * Fields equal to their defaults, such as status 400, are left out of the output.
     */
    fun toJson(): String {
        return jsonConfig.encodeToString(this)
    }

    companion object {
        /**
         * Unknown keys in a server error body are skipped instead of failing the decode.
         */
        private val jsonConfig = Json { ignoreUnknownKeys = true }

        fun fromJson(json: String): DravoriaSdkHttpErrorResponse {
            return jsonConfig.decodeFromString(json)
        }
    }
}
