/*
 * Holds the storage identity, region, bucket and folder settings as one value that converts to and
 * from JSON through a single shared Json instance.
 */
package dravoria.sdk.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class DravoriaSdkStorageCredentials(
    val identityID: String,
    val identityPoolID: String,
    val region: String,
    val bucketName: String,
    val bucketFolderMedia: String,
    val bucketFolderLogs: String,
    val newBucketFolderMedia: String,
    val newBucketFolderLogs: String,
) {
    fun toJson(): String {
        return jsonConfig.encodeToString(this)
    }

    companion object {
        /**
         * Ignoring unknown keys lets fromJson accept JSON with extra fields, but a missing field
         * still fails decoding because no property has a default.
         */
        private val jsonConfig = Json { ignoreUnknownKeys = true }

        fun fromJson(json: String) = jsonConfig.decodeFromString<DravoriaSdkStorageCredentials>(json)
    }
}
