/*
 * Supplies the log service with the current authentication and storage credentials. It looks up
 * AuthRepository from DravoriaSdkContainer.di on every property read, so each read sees the
 * repository's state at that moment rather than a value captured when the provider was built.
 */
package dravoria.sdk.common.di.log

import org.kodein.di.instance

import dravoria.sdk.common.di.DravoriaSdkContainer
import dravoria.sdk.common.model.DravoriaSdkAuthentication
import dravoria.sdk.common.model.DravoriaSdkStorageCredentials
import dravoria.sdk.common.repository.auth.AuthRepository
import dravoria.sdk.common.service.log.interfaces.LogServiceAuthenticationProviderInterface

internal class LogAuthenticationProvider : LogServiceAuthenticationProviderInterface {

    override val authentication: DravoriaSdkAuthentication?
        get() {
            val repository: AuthRepository by DravoriaSdkContainer.di.instance()
            return repository.authentication
        }

    override val credentials: DravoriaSdkStorageCredentials?
        get() {
            val repository: AuthRepository by DravoriaSdkContainer.di.instance()
            // Null when the repository has no settings, as well as when the settings carry no
            // credentials.
            return repository.settings?.credentials
        }

}
