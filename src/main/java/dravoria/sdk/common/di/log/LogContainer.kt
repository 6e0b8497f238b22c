/*
 * Declares the Kodein module that wires up logging. LogService is assembled from the
 * configuration, LogRepository and three small providers, and LogAdapter wraps that single
 * LogService. The providers are built here without arguments. When they are read, they pull auth,
 * connectivity and IP state from DravoriaSdkContainer.di, so those repositories are not
 * dependencies of this module's bindings.
 */
package dravoria.sdk.common.di.log

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.eagerSingleton
import org.kodein.di.instance
import org.kodein.di.provider
import org.kodein.di.singleton

import dravoria.sdk.common.adapter.log.LogAdapter
import dravoria.sdk.common.adapter.log.LogAdapterImpl
import dravoria.sdk.common.model.DravoriaSdkConfiguration
import dravoria.sdk.common.repository.log.LogRepository
import dravoria.sdk.common.repository.log.LogRepositoryImpl
import dravoria.sdk.common.service.log.LogService
import dravoria.sdk.common.service.log.LogServiceImpl
import dravoria.sdk.common.service.log.interfaces.LogServiceAuthenticationProviderInterface
import dravoria.sdk.common.service.log.interfaces.LogServiceConnectivityProviderInterface
import dravoria.sdk.common.service.log.interfaces.LogServiceIpProviderInterface

object LogContainer {

    private const val NAME = "Log"

    val module = DI.Module(NAME) {

        // One repository instance is shared by the service and anything else that asks for
        // LogRepository.
        bind<LogRepository>() with singleton { LogRepositoryImpl(instance<DravoriaSdkConfiguration>()) }

        // A new provider is built on each request, but it holds no fields, so the extra instances
        // cost only an allocation.
        bind<LogServiceIpProviderInterface>() with provider { LogIpProvider() }

        bind<LogServiceAuthenticationProviderInterface>() with provider { LogAuthenticationProvider() }

        bind<LogServiceConnectivityProviderInterface>() with provider { LogConnectivityProvider() }

        // Eager: LogService is built when the container is created, so DravoriaSdkConfiguration
        // and LogRepository must already be bound in the same DI then.
        bind<LogService>() with eagerSingleton {
            val configuration: DravoriaSdkConfiguration = instance()
            val repository: LogRepository = instance()
            val ipProvider: LogServiceIpProviderInterface = instance()
            val authenticationProvider: LogServiceAuthenticationProviderInterface = instance()
            val connectivityProvider: LogServiceConnectivityProviderInterface = instance()
            // The constructor takes the connectivity provider before the authentication provider,
            // which is a different order from the locals above. Positional arguments must follow
            // the constructor's order, not the declaration order.
            LogServiceImpl(repository, ipProvider, connectivityProvider, authenticationProvider, configuration)
        }

        // The adapter receives the same eager LogService singleton, so logging through the adapter
        // and through the service reaches one instance.
        bind<LogAdapter>() with singleton { LogAdapterImpl(instance<LogService>()) }
    }

}
