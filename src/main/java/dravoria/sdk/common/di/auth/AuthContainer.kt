/*
 * Declares the Kodein DI module that wires the SDK's authentication layer: an auth service, a
 * local-storage-backed auth repository, a JWT adapter and four use cases. The service pulls the
 * repository, the configuration, the logger and every use case at construction. Service,
 * repository and JWT adapter are singletons per container, while each use case binding is a
 * provider.
 */
package dravoria.sdk.common.di.auth

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.provider
import org.kodein.di.singleton

import dravoria.sdk.common.adapter.http.HttpAdapter
import dravoria.sdk.common.adapter.jwt.JwtAdapter
import dravoria.sdk.common.adapter.jwt.JwtAdapterImpl
import dravoria.sdk.common.adapter.log.LogAdapter
import dravoria.sdk.common.domain.usecases.GetSettingsUseCase
import dravoria.sdk.common.domain.usecases.RefreshTokenUseCase
import dravoria.sdk.common.domain.usecases.RegisterDeviceUseCase
import dravoria.sdk.common.model.DravoriaSdkConfiguration
import dravoria.sdk.common.repository.auth.AuthRepository
import dravoria.sdk.common.repository.auth.AuthRepositoryImpl
import dravoria.sdk.common.repository.local_storage.LocalStorageRepository
import dravoria.sdk.common.service.auth.AuthService
import dravoria.sdk.common.service.auth.AuthServiceImpl
import dravoria.sdk.common.usecases.auth.GetSettingsUseCaseImpl
import dravoria.sdk.common.usecases.auth.GetTokenExpirationUseCase
import dravoria.sdk.common.usecases.auth.GetTokenExpirationUseCaseImpl
import dravoria.sdk.common.usecases.auth.RefreshTokenUseCaseImpl
import dravoria.sdk.common.usecases.auth.RegisterDeviceUseCaseImpl

/**
 * Internal, so only code in the same Kotlin module can import these bindings into a container.
 */
internal object AuthContainer {

    /**
     * Kodein identifies the module by this name and refuses to import two modules with the same
     * name into one container.
     */
    private const val NAME = "Auth"

    /**
     * Bindings resolve lazily, so their order in this block doesn't matter. LogAdapter,
     * HttpAdapter, LocalStorageRepository and DravoriaSdkConfiguration must be bound by another
     * module in the same container, or retrieval fails.
     */
    val module = DI.Module(NAME) {

        // Built once, at first retrieval; the use cases it resolves here are kept for the
        // service's whole lifetime, even though their bindings are providers.
        bind<AuthService>() with singleton {
            val repository = instance<AuthRepository>()
            val adapter = instance<LogAdapter>()
            val registerDeviceUseCase = instance<RegisterDeviceUseCase>()
            val getSettingsUseCase = instance<GetSettingsUseCase>()
            val refreshTokenUseCase = instance<RefreshTokenUseCase>()
            val getTokenExpirationUseCase = instance<GetTokenExpirationUseCase>()
            val configuration = instance<DravoriaSdkConfiguration>()
            // Arguments are positional, so this order must follow AuthServiceImpl's constructor,
            // which differs from the resolution order above.
            AuthServiceImpl(
                repository,
                configuration,
                adapter,
                getTokenExpirationUseCase,
                registerDeviceUseCase,
                getSettingsUseCase,
                refreshTokenUseCase
            )
        }

        bind<JwtAdapter>() with singleton {
            JwtAdapterImpl(
                instance<DravoriaSdkConfiguration>()
            )
        }

        bind<AuthRepository>() with singleton {
            AuthRepositoryImpl(
                instance<LocalStorageRepository>(),
                instance<LogAdapter>()
            )
        }

        // UseCases
        bind<GetSettingsUseCase>() with provider {
            // A provider builds a new instance on every retrieval, unlike the singletons above.
            GetSettingsUseCaseImpl(
                instance<HttpAdapter>(),
                instance<LogAdapter>()
            )
        }
        bind<RefreshTokenUseCase>() with provider {
            RefreshTokenUseCaseImpl(
                instance<HttpAdapter>(),
                instance<LogAdapter>()
            )
        }
        // Every new instance receives the same JwtAdapter singleton.
        bind<GetTokenExpirationUseCase>() with provider {
            GetTokenExpirationUseCaseImpl(
                instance<JwtAdapter>()
            )
        }
        // Shares the externally bound HttpAdapter and LogAdapter with the other HTTP use cases.
        bind<RegisterDeviceUseCase>() with provider {
            RegisterDeviceUseCaseImpl(
                instance<HttpAdapter>(),
                instance<LogAdapter>()
            )
        }

    }

}
