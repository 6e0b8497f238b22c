/*
 * Persists SDK auth state through LocalStorageRepository, with each property reading or writing
 * its own fixed string key on every access and no in-memory cache. Setters first read the current
 * value through their getter and return early when it is unchanged, so no write or log happens.
 * Blank strings, null objects and non-positive timestamps delete the key instead of storing it.
 * Getters map missing values back to empty strings or null. Authentication and settings are stored
 * as JSON text, and a stored entry that fails to parse is deleted and logged as a warning.
 */
package dravoria.sdk.common.repository.auth

import dravoria.sdk.common.adapter.log.LogAdapter
import dravoria.sdk.common.model.DravoriaSdkAuthentication
import dravoria.sdk.common.model.DravoriaSdkLogSeverity
import dravoria.sdk.common.model.DravoriaSdkSettings
import dravoria.sdk.common.repository.local_storage.LocalStorageRepository

internal class AuthRepositoryImpl(
    private val localStorageRepository: LocalStorageRepository,
    private val logAdapter: LogAdapter
) : AuthRepository {
    /**
     * Prints to standard output on each construction, apart from the LogAdapter that every other
     * message goes through.
     */
    init {
        println("AuthRepositoryImpl created")
    }

    companion object {
        /**
         * Tag passed with every message sent to the log adapter.
         */
        const val LOG_TAG = "auth-repository"
    }

    /**
     * Storage key names; renaming one leaves values already written under the old name unreadable
     * through this class.
     */
    private val localStorageKeyApiKey: String
        get() = "dravoria-sdk-api-key"

    private val localStorageKeyDeviceId: String
        get() = "dravoria-sdk-device-id"

    private val localStorageKeyAuthentication: String
        get() = "dravoria-sdk-authentication"

    private val localStorageKeySettings: String
        get() = "dravoria-sdk-settings"

    private val localStorageKeyLastValidAuthTimestamp: String
        get() = "dravoria-sdk-valid-auth-timestamp"

    private val localStorageKeyBaseUrl: String
        get() = "dravoria-sdk-base-url"

    /**
     * Severity defaults to DEBUG; only the parse failures pass WARNING.
     */
    private fun log(
        message: String,
        severity: DravoriaSdkLogSeverity = DravoriaSdkLogSeverity.DEBUG
    ) {
        logAdapter.add(LOG_TAG, message, severity)
    }

    override var apiKey: String
        get() = localStorageRepository.readString(localStorageKeyApiKey, "")
        set(value) {
            val key = localStorageKeyApiKey

            // Compares with the stored value, so setting the same key again skips both the write
            // and the log.
            if (apiKey == value) return

            // Whitespace-only input such as "  " deletes the entry, after which the getter returns
            // the empty default.
            if (value.trim().isEmpty()) {
                localStorageRepository.delete(key)

                log("Api key deleted")
            } else {
                localStorageRepository.storeString(key, value)

                log("Api key updated")
            }
        }

    override var deviceId: String
        get() = localStorageRepository.readString(localStorageKeyDeviceId, "")
        set(value) {
            val key = localStorageKeyDeviceId

            if (deviceId == value) return

            if (value.trim().isEmpty()) {
                localStorageRepository.delete(key)

                log("Device Id deleted")
            } else {
                localStorageRepository.storeString(key, value)

                log("Device Id updated: $value")
            }
        }

    override var lastValidAuthTimestamp: Long?
        get() {
            // -1 marks a missing entry; it reads as null, and so do stored zero or negative
            // values.
            val value = localStorageRepository.readLong(localStorageKeyLastValidAuthTimestamp, -1)

            return if (value <= 0) null else value
        }
        set(value) {
            val key = localStorageKeyLastValidAuthTimestamp

            // Setting null when nothing is stored returns here without touching storage.
            if (lastValidAuthTimestamp == value) return

            if (value == null || value <= 0) {
                localStorageRepository.delete(key)

                log("Last valid auth timestamp deleted")
            } else {
                localStorageRepository.storeLong(key, value)

                log("Last valid auth timestamp updated: $value")
            }
        }

    override var authentication: DravoriaSdkAuthentication?
        get() {
            val key = localStorageKeyAuthentication
            val value = localStorageRepository.readString(key, "")

            // An empty or blank stored string means there is no authentication.
            if (value.trim().isEmpty()) return null

            return try {
                DravoriaSdkAuthentication.fromJson(value)
            } catch (_: Exception) {
                // Removing the unparsable entry makes later reads return null directly instead of
                // failing again.
                localStorageRepository.delete(key)

                log("Error parsing authentication model", DravoriaSdkLogSeverity.WARNING)

                null
            }
        }
        set(value) {
            val key = localStorageKeyAuthentication

            // Reads through the getter, which can delete a corrupt entry before the comparison.
            if (authentication == value) return

            if (value == null) {
                localStorageRepository.delete(key)

                log("Authentication deleted")
            } else {
                localStorageRepository.storeString(key, value.toJson())

                log("Authentication updated")
            }
        }

    override var settings: DravoriaSdkSettings?
        get() {
            val key = localStorageKeySettings
            val value = localStorageRepository.readString(key, "")

            if (value.trim().isEmpty()) return null

            return try {
                DravoriaSdkSettings.fromJson(value)
            } catch (_: Exception) {
                localStorageRepository.delete(key)

                log("Error parsing settings model", DravoriaSdkLogSeverity.WARNING)

                null
            }
        }
        set(value) {
            val key = localStorageKeySettings

            // As with authentication, this comparison parses the stored JSON again on each set.
            if (settings == value) return

            if (value == null) {
                localStorageRepository.delete(key)

                log("Settings deleted")
            } else {
                localStorageRepository.storeString(key, value.toJson())

                // Serializes the settings a second time to include them in the log message.
                log("Settings updated: ${value.toJson()}")
            }
        }

    override var baseUrl: String
        get() {
            val key = localStorageKeyBaseUrl

            // Returns the stored text as is, or an empty string when no entry exists.
            return localStorageRepository.readString(key, "")
        }
        set(value) {
            val key = localStorageKeyBaseUrl

            if (baseUrl == value) return

            // Blank input clears the entry rather than storing whitespace.
            if (value.trim().isEmpty()) {
                localStorageRepository.delete(key)

                log("Base url cleared")
            } else {
                localStorageRepository.storeString(key, value)

                log("Base url updated: $value")
            }
        }
}
