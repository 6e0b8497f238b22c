package dravoria.sdk.common

import org.kodein.di.DI
import org.kodein.di.DIAware
import org.kodein.di.instance

import dravoria.sdk.common.model.DravoriaSdkConfiguration
import dravoria.sdk.common.service.auth.AuthService
import dravoria.sdk.common.service.connectivity.ConnectivityService
import dravoria.sdk.common.service.http.HttpService
import dravoria.sdk.common.service.ip.IpService
import dravoria.sdk.common.service.local_storage.LocalStorageService
import dravoria.sdk.common.service.log.LogService
import dravoria.sdk.common.shared.BuildConfig

/**
 * Implementation of the DravoriaSdkCommon interface.
 *
 * @property di Dependency injection framework used for accessing services.
 */
class DravoriaSdkCommonImpl(
    override val di: DI
) : DravoriaSdkCommon, DIAware {

    /**
     * Runs on construction, before any service is resolved. The `by instance()` delegates below
     * query the container lazily, on the first read of each property, so a missing binding fails
     * at that read rather than when this object is built.
     */
    init {
        println("DravoriaSdkCommonImpl created")
    }

    /**
     * Authentication service instance.
     */
    override val auth by instance<AuthService>()

    /**
     * Local storage service instance.
     */
    override val localStorage by instance<LocalStorageService>()

    /**
     * Logging service instance.
     */
    override val log by instance<LogService>()

    /**
     * HTTP communication service instance.
     */
    override val http by instance<HttpService>()

    /**
     * Connectivity check service instance.
     */
    override val connectivity by instance<ConnectivityService>()

    /**
     * Ip service instance.
     */
    override val ip by instance<IpService>()

    /**
     * SDK configuration settings.
     */
    override val configuration by instance<DravoriaSdkConfiguration>()

    /**
     * Version of the SDK.
     */
    override val version = BuildConfig.VERSION
}
