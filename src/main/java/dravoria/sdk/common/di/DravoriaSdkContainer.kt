/*
 * Builds one process-wide Kodein container by importing the configuration, logging, auth,
 * connectivity, local storage, HTTP and IP modules. Consumers resolve the SDK's services from its
 * di property.
 */
package dravoria.sdk.common.di

import org.kodein.di.DI
import dravoria.sdk.common.di.auth.AuthContainer
import dravoria.sdk.common.di.config.ConfigurationModule
import dravoria.sdk.common.di.connectivity.ConnectivityContainer
import dravoria.sdk.common.di.http.HttpContainer
import dravoria.sdk.common.di.ip.IpContainer
import dravoria.sdk.common.di.local_storage.LocalStorageContainer
import dravoria.sdk.common.di.log.LogContainer

object DravoriaSdkContainer {
    /**
     * The container is built the first time the object is accessed, so every imported module is
     * registered at that point.
     */
    val di = DI {
        importAll(
            ConfigurationModule.module,
            LogContainer.module,
            AuthContainer.module,
            ConnectivityContainer.module,
            LocalStorageContainer.module,
            HttpContainer.module,
            IpContainer.module
        )
    }
}
