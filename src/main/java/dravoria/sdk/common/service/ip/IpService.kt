package dravoria.sdk.common.service.ip

import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps track of the device's public IP and refreshes it periodically.
 */
interface IpService {
    /**
     * Current IP
     */
    val ip: StateFlow<String?>

    /**
     * Get last updated
     */
    val lastUpdated: StateFlow<Long?>

    /**
     * If is loading and updating ip
     */
    val isFetching: StateFlow<Boolean>

    /**
     * If the service is started
     */
    val isStarted: StateFlow<Boolean>

    /**
     * Get next update ip
     */
    val nextUpdateAt: StateFlow<Long?>

    /**
     * Start service
     */
    fun start()

    /**
     * Stop service
     */
    fun stop()

    /**
     * Fetch ip
     */
    fun fetch()
}
