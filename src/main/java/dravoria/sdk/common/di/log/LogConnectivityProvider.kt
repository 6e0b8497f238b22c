/*
 * Answers the log service's online check by forwarding to ConnectivityService on each call.
 */
package dravoria.sdk.common.di.log

import org.kodein.di.instance

import dravoria.sdk.common.di.DravoriaSdkContainer
import dravoria.sdk.common.service.connectivity.ConnectivityService
import dravoria.sdk.common.service.log.interfaces.LogServiceConnectivityProviderInterface

internal class LogConnectivityProvider : LogServiceConnectivityProviderInterface {

    override suspend fun isOnline(): Boolean {
        // The service is resolved inside the call, so the provider keeps no reference between
        // calls.
        val service: ConnectivityService by DravoriaSdkContainer.di.instance()
        return service.isOnline()
    }

}
