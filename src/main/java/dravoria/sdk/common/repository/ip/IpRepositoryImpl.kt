/*
 * Persists the last known IP and the time it was recorded as two entries in the injected key-value
 * storage under fixed keys. The setters skip unchanged values and delete the entry instead of
 * storing blank or non-positive ones, so the getters' defaults mean "not recorded".
 */
package dravoria.sdk.common.repository.ip

import dravoria.sdk.common.repository.local_storage.LocalStorageRepository

/**
 * IP repository implementation
 * Stores the IP info using Settings
 * (localstorage)
 */
internal class IpRepositoryImpl(
    private val localStorageRepository: LocalStorageRepository,
) : IpRepository {
    // //////////////////////////////////////////////////////
    // Global values
    // //////////////////////////////////////////////////////
    init {
        println("IpRepositoryImpl created")
    }

    // //////////////////////////////////////////////////////
    // Properties
    // //////////////////////////////////////////////////////

    private val ipKey: String
        get() = "ip"
    private val ipLastUpdatedKey: String
        get() = "ip-last-updated"

    // //////////////////////////////////////////////////////
    // Implementation
    // //////////////////////////////////////////////////////

    override var ip: String
        get() = localStorageRepository.readString(ipKey, "")
        set(value) {
            // Reads storage through the getter first, so setting "" when nothing is stored returns
            // here without a delete.
            if (ip == value) return
            // Whitespace-only input such as "  " removes the key, and the getter then falls back
            // to "" rather than returning the spaces.
            if (value.trim().isEmpty()) {
                localStorageRepository.delete(ipKey)
            } else {
                localStorageRepository.storeString(ipKey, value)
            }
        }

    override var lastUpdated: Long?
        get() {
            // -1 is the default for a missing key, and it maps back to null here.
            val value = localStorageRepository.readLong(ipLastUpdatedKey, -1L)
            if (value == -1L) return null
            return value
        }
        set(value) {
            if (value == lastUpdated) return
            if (value == null || value <= 0L) {
                localStorageRepository.delete(ipLastUpdatedKey)
            } else {
                localStorageRepository.storeLong(ipLastUpdatedKey, value)
            }
        }
}
