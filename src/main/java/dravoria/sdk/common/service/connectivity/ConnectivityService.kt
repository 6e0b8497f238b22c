/*
 * Declares a suspending online check, plus a validation that may throw SDK or cancellation
 * exceptions.
 */
package dravoria.sdk.common.service.connectivity

import kotlin.coroutines.cancellation.CancellationException
import dravoria.sdk.common.exception.DravoriaSdkCommonException

interface ConnectivityService {
    suspend fun isOnline(): Boolean
    @Throws(DravoriaSdkCommonException::class, CancellationException::class)
    suspend fun validateConnectivity()
}
