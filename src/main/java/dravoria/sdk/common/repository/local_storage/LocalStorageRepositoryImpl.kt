/*
 * Implements the storage contract by forwarding every call to a multiplatform Settings instance.
 * That instance is opened lazily under the configured box name the first time any method touches
 * it. Each store and read pair maps one-to-one onto the matching Settings put and get, and reads
 * return the given default when the key is absent.
 */
package dravoria.sdk.common.repository.local_storage

import com.russhwolf.settings.Settings
import dravoria.sdk.common.model.DravoriaSdkConfiguration
import dravoria.sdk.common.util.SettingsFactory

/**
 * LocalStorage repository implementation.
 * Stores data using platform-specific local storage.
 *
 * *Settings* is the implementation.
 */
internal class LocalStorageRepositoryImpl(
    private val configuration: DravoriaSdkConfiguration,
) : LocalStorageRepository {
    // //////////////////////////////////////////////////////
    // Global values
    // //////////////////////////////////////////////////////
    init {
        println("LocalStorageAdapterImpl created")
    }

    // //////////////////////////////////////////////////////
    // Properties
    // //////////////////////////////////////////////////////

    private var settingsOrNull: Settings? = null
    /**
     * Creating the Settings is deferred to first use, so constructing this class does not touch
     * platform storage; the box name comes from configuration.settingsBoxName.
     */
    private val settings: Settings
        get() {
            if (settingsOrNull == null) {
                val factory = SettingsFactory.instance.create()
                settingsOrNull = factory.create(configuration.settingsBoxName)
            }
            return settingsOrNull!!
        }

    // //////////////////////////////////////////////////////
    // Implementation
    // //////////////////////////////////////////////////////

    override fun storeString(
        key: String,
        value: String,
    ) {
        settings.putString(key, value)
    }

    override fun readString(
        key: String,
        defaultValue: String,
    ): String {
        return settings.getString(key, defaultValue)
    }

    override fun storeBoolean(
        key: String,
        value: Boolean,
    ) {
        settings.putBoolean(key, value)
    }

    override fun readBoolean(
        key: String,
        defaultValue: Boolean,
    ): Boolean {
        return settings.getBoolean(key, defaultValue)
    }

    override fun storeInt(
        key: String,
        value: Int,
    ) {
        settings.putInt(key, value)
    }

    override fun readInt(
        key: String,
        defaultValue: Int,
    ): Int {
        return settings.getInt(key, defaultValue)
    }

    override fun storeLong(
        key: String,
        value: Long,
    ) {
        settings.putLong(key, value)
    }

    override fun readLong(
        key: String,
        defaultValue: Long,
    ): Long {
        return settings.getLong(key, defaultValue)
    }

    /**
     * Removes the key whatever type was stored under it; a later read then returns the caller's
     * default.
     */
    override fun delete(key: String) {
        settings.remove(key)
    }
}
