package dravoria.sdk.common.di.local_storage

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton
import dravoria.sdk.common.repository.local_storage.LocalStorageRepository
import dravoria.sdk.common.repository.local_storage.LocalStorageRepositoryImpl
import dravoria.sdk.common.service.local_storage.LocalStorageService
import dravoria.sdk.common.service.local_storage.LocalStorageServiceImpl

/**
 * The container for dependencies for the modules dependency container.
 */
internal object LocalStorageContainer {

    /**
     * The name of the module.
     */
    private val name: String = "LocalStorage"

    /**
     * The module dependency resolved.
     */
    val module = DI.Module(name) {

        /**
         * The service implementation.
         */
        bind<LocalStorageService>() with singleton {
            // Kodein builds singletons on first retrieval, so the repository bound below resolves
            // here despite declaration order, and one shared instance backs the service.
            LocalStorageServiceImpl(localStorageRepository = instance())
        }

        /**
         * The repository implementation.
         */
        bind<LocalStorageRepository>() with singleton {
            // No configuration binding exists in this module; the enclosing DI must supply one, or
            // resolution fails on first request.
            LocalStorageRepositoryImpl(configuration = instance())
        }

    }

}
