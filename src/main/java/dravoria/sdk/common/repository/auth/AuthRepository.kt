/*
 * Defines an internal contract of mutable properties for the SDK's credentials, device identity,
 * cached authentication and settings, last valid auth time and server base url.
 */
package dravoria.sdk.common.repository.auth

import dravoria.sdk.common.model.DravoriaSdkAuthentication
import dravoria.sdk.common.model.DravoriaSdkSettings

internal interface AuthRepository {
    var apiKey: String

    var deviceId: String

    var lastValidAuthTimestamp: Long?

    var authentication: DravoriaSdkAuthentication?

    var settings: DravoriaSdkSettings?

    var baseUrl: String
}
