/*
 * Declares typed key-value persistence: paired store and read calls for Int, String and Long,
 * where each read takes a caller-supplied default of the same type.
 */
package dravoria.sdk.common.service.local_storage

interface LocalStorageService {
    fun storeInt(
        key: String,
        value: Int
    )

    fun readInt(
        key: String,
        defaultValue: Int
    ): Int

    fun storeString(
        key: String,
        value: String
    )

    fun readString(
        key: String,
        defaultValue: String
    ): String

    fun storeLong(
        key: String,
        value: Long
    )

    fun readLong(
        key: String,
        defaultValue: Long
    ): Long
}
