/*
 * Creates a SharedPreferences-backed Settings.Factory, using the context held by
 * DravoriaSdkContextProvider at each create call.
 */
package dravoria.sdk.common.util

import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import dravoria.sdk.common.DravoriaSdkContextProvider

class SettingsFactory private constructor() {

    companion object {
        val instance: SettingsFactory = SettingsFactory()
    }

    fun create(): Settings.Factory {
        return SharedPreferencesSettings.Factory(DravoriaSdkContextProvider.instance.context)
    }
}
