package dravoria.sdk.common.repository.ip

/**
 * Stores the latest user IP.
 */
internal interface IpRepository {

    /**
     * Current known IP.
     * Empty string if not recorded.
     */
    var ip: String

    /**
     * Date (epoch) when the last IP was recorded.
     */
    var lastUpdated: Long?
}
