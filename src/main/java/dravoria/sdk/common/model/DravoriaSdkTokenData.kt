/*
 * Holds an optional exp value that is decoded from and encoded to JSON through one shared Json
 * setup, which skips any keys the class does not declare.
 */
package dravoria.sdk.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class DravoriaSdkTokenData(val exp: Long?) {
    companion object {
        private val jsonConfig = Json { ignoreUnknownKeys = true }

        fun fromJson(json: String): DravoriaSdkTokenData = jsonConfig.decodeFromString(json)
    }

    fun toJson(): String = jsonConfig.encodeToString(this)
}
