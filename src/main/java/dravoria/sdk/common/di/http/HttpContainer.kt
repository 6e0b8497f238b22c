/*
 * Registers the HTTP adapter and HTTP service in a Kodein DI module as singletons, each built from
 * one dependency that the importing container resolves by type.
 */
package dravoria.sdk.common.di.http

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton
import dravoria.sdk.common.adapter.http.HttpAdapter
import dravoria.sdk.common.adapter.http.HttpAdapterImpl
import dravoria.sdk.common.service.http.HttpService
import dravoria.sdk.common.service.http.HttpServiceImpl

/**
 * HTTP Container
 *
 */
internal object HttpContainer {

    private val name = "Http"

    /**
     * Any DI container importing this module must also bind the types the two constructors
     * request.
     */
    val module = DI.Module(name) {

        // Singleton means one instance per container, created on first retrieval and then reused.
        bind<HttpAdapter>() with singleton {
            HttpAdapterImpl(
                instance()
            )
        }

        bind<HttpService>() with singleton {
            HttpServiceImpl(
                instance()
            )
        }

    }

}
