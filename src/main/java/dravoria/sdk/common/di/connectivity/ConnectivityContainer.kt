/*
 * Declares a Kodein module that wires up connectivity checks: ConnectivityService is built from
 * IsOnlineUseCase, whose HTTP and log adapters are resolved from the container that imports this
 * module.
 */
package dravoria.sdk.common.di.connectivity

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.provider
import org.kodein.di.singleton
import dravoria.sdk.common.service.connectivity.ConnectivityService
import dravoria.sdk.common.service.connectivity.ConnectivityServiceImpl
import dravoria.sdk.common.usecases.connectivity.IsOnlineUseCase

internal object ConnectivityContainer {

    private val name = "Connectivity"

    val module = DI.Module(name) {
        // This is a singleton, so the service keeps the use case it resolved when it was first
        // created.
        bind<ConnectivityService>() with singleton {
            ConnectivityServiceImpl(
                isOnlineUseCase = instance()
            )
        }
        // The provider builds a new use case on every lookup.
        bind<IsOnlineUseCase>() with provider {
            IsOnlineUseCase(
                httpAdapter = instance(),
                logAdapter = instance()
            )
        }
    }
}
