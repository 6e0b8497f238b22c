/*
 * Declares typed store and read operations over string keys plus one delete. Each read takes the
 * default to return when the key is absent, which IpRepositoryImpl uses to detect unset values.
 */
package dravoria.sdk.common.repository.local_storage

/**
 * Handles the storage client.
 */
internal interface LocalStorageRepository {
    fun storeString(
        key: String,
        value: String,
    )

    fun readString(
        key: String,
        defaultValue: String,
    ): String

    fun storeBoolean(
        key: String,
        value: Boolean,
    )

    fun readBoolean(
        key: String,
        defaultValue: Boolean,
    ): Boolean

    fun storeInt(
        key: String,
        value: Int,
    )

    fun readInt(
        key: String,
        defaultValue: Int,
    ): Int

    fun storeLong(
        key: String,
        value: Long,
    )

    fun readLong(
        key: String,
        defaultValue: Long,
    ): Long

    fun delete(key: String)
}
