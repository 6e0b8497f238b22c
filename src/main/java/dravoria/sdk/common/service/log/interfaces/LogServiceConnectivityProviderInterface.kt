/*
 * Suspending online check returning a Boolean or null, so three outcomes are possible.
 */
package dravoria.sdk.common.service.log.interfaces

interface LogServiceConnectivityProviderInterface {
    suspend fun isOnline(): Boolean?
}
