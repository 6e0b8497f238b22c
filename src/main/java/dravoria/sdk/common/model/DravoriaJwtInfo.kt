/*
 * Holds a token's expiry in epoch seconds and an expired flag, and derives an Instant.
 */
package dravoria.sdk.common.model

import kotlinx.datetime.Instant

data class DravoriaJwtInfo(
    val expirationTime: Long?,
    val isExpired: Boolean,
) {
    val expirationDate: Instant?
        get() {
            if (expirationTime == null) return null
            // Reads the value as seconds, so 60 gives one minute past the epoch.
            return Instant.fromEpochSeconds(expirationTime)
        }
}
