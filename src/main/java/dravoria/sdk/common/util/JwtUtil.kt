/*
 * Builds a compact HMAC-signed JWT keyed with the UTF-8 bytes of secret, with fixed issuer and
 * email claims and an expiration at exp, read as epoch milliseconds.
 */
package dravoria.sdk.common.util

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import java.util.Date

internal class JwtUtil private constructor() {
    fun getJwt(secret: String, exp: Long): String {
        return Jwts.builder()
            .expiration(Date(exp))
            .issuer("local")
            .claim("email", "john")
            .signWith(Keys.hmacShaKeyFor(secret.toByteArray()))
            .compact()
    }

    companion object {
        val instance = JwtUtil()
    }
}
