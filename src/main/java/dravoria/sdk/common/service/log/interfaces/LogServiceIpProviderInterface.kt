/*
 * Exposes an IP string and a nullable last-updated Long value.
 */
package dravoria.sdk.common.service.log.interfaces

interface LogServiceIpProviderInterface {
    val ip: String

    val lastUpdated: Long?
}
