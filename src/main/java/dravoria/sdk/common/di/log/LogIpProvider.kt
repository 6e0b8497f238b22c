/*
 * Exposes the IP address and its last-update time to the log service. On each property read it
 * fetches IpRepository from DravoriaSdkContainer.di and returns that repository's current values.
 */
package dravoria.sdk.common.di.log

import org.kodein.di.instance

import dravoria.sdk.common.di.DravoriaSdkContainer
import dravoria.sdk.common.repository.ip.IpRepository
import dravoria.sdk.common.service.log.interfaces.LogServiceIpProviderInterface

internal class LogIpProvider : LogServiceIpProviderInterface {

    override val ip: String
        get() {
            val repository: IpRepository by DravoriaSdkContainer.di.instance()
            return repository.ip
        }

    /**
     * Null is passed through unchanged from the repository; this getter adds no default of its
     * own.
     */
    override val lastUpdated: Long?
        get() {
            val repository: IpRepository by DravoriaSdkContainer.di.instance()
            return repository.lastUpdated
        }

}
