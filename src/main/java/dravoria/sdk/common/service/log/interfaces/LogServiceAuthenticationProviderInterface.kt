/*
 * Exposes two read-only, nullable properties: an authentication model and storage credentials, the
 * latter of the type the upload handler takes.
 */
package dravoria.sdk.common.service.log.interfaces

import dravoria.sdk.common.model.DravoriaSdkAuthentication
import dravoria.sdk.common.model.DravoriaSdkStorageCredentials

interface LogServiceAuthenticationProviderInterface {

    // Authentication
    val authentication: DravoriaSdkAuthentication?

    // Storage credentials
    val credentials: DravoriaSdkStorageCredentials?
}
