/*
 * Implements the storage contract by forwarding every store and read call, with the same key,
 * value and default, straight to the injected repository. It adds no caching, validation or key
 * handling of its own, so callers see whatever the repository does with missing keys or type
 * mismatches.
 */
package dravoria.sdk.common.service.local_storage

import dravoria.sdk.common.repository.local_storage.LocalStorageRepository

internal class LocalStorageServiceImpl(
    private val localStorageRepository: LocalStorageRepository
) : LocalStorageService {
    /**
     * Prints to standard output once per instance, so each construction shows up in console
     * output.
     */
    init {
        println("LocalStorageServiceImpl created")
    }

    override fun storeInt(key: String, value: Int) {
        localStorageRepository.storeInt(key, value)
    }

    override fun readInt(key: String, defaultValue: Int): Int {
        return localStorageRepository.readInt(key, defaultValue)
    }

    override fun storeString(key: String, value: String) {
        localStorageRepository.storeString(key, value)
    }

    override fun readString(key: String, defaultValue: String): String {
        return localStorageRepository.readString(key, defaultValue)
    }

    override fun storeLong(key: String, value: Long) {
        localStorageRepository.storeLong(key, value)
    }

    override fun readLong(key: String, defaultValue: Long): Long {
        return localStorageRepository.readLong(key, defaultValue)
    }
}
