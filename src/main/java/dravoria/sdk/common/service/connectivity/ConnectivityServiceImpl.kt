/*
 * Implements ConnectivityService by delegating the online check to an injected IsOnlineUseCase.
 * validateConnectivity turns an offline result into
 * DravoriaSdkCommonConnectivityRequiredException.
 */
package dravoria.sdk.common.service.connectivity

import dravoria.sdk.common.exception.DravoriaSdkCommonConnectivityRequiredException
import dravoria.sdk.common.usecases.connectivity.IsOnlineUseCase

internal class ConnectivityServiceImpl(
    private val isOnlineUseCase: IsOnlineUseCase
) : ConnectivityService {
    init {
        println("ConnectivityServiceImpl created")
    }

    override suspend fun isOnline(): Boolean {
        return isOnlineUseCase()
    }

    /**
     * Returns normally only when online, so callers continue only past a successful check.
     */
    override suspend fun validateConnectivity() {
        if (!isOnline()) {
            throw DravoriaSdkCommonConnectivityRequiredException()
        }
    }
}
