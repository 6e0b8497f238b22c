/*
 * Registers the IP feature in a Kodein DI module. The repository and service bindings are
 * singletons, and the fetch use case is a provider. Configuration, HTTP and log adapters come from
 * whatever container imports this module.
 */
package dravoria.sdk.common.di.ip

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.provider
import org.kodein.di.singleton

import dravoria.sdk.common.repository.ip.IpRepository
import dravoria.sdk.common.repository.ip.IpRepositoryImpl
import dravoria.sdk.common.service.ip.IpService
import dravoria.sdk.common.service.ip.IpServiceImpl
import dravoria.sdk.common.usecases.ip.FetchIpUseCase

object IpContainer {
    // Module
    private const val name = "Ip"

    // Dependencies
    val module = DI.Module(name) {
        // Repositories
        bind<IpRepository>() with singleton {
            IpRepositoryImpl(instance())
        }

        // Services
        bind<IpService>() with singleton {
            // The service is created once, so it keeps the one use case it received here, even
            // though that binding is a provider.
            IpServiceImpl(
                configuration = instance(),
                ipRepository = instance(),
                fetchIpUseCase = instance(),
            )
        }

        // Use cases
        bind<FetchIpUseCase>() with provider {
            // A provider builds a new instance on every direct lookup.
            FetchIpUseCase(
                httpAdapter = instance(),
                logAdapter = instance(),
            )
        }
    }
}
