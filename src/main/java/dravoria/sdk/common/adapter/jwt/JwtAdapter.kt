/*
 * Declares token helpers: an expiry test, payload parsing into token data, and an expiry-time
 * lookup.
 */
package dravoria.sdk.common.adapter.jwt

import dravoria.sdk.common.model.DravoriaSdkTokenData

interface JwtAdapter {
    fun isExpired(token: String): Boolean
    fun parseData(token: String): DravoriaSdkTokenData?
    fun getExpiredTime(token: String): Long?
}
