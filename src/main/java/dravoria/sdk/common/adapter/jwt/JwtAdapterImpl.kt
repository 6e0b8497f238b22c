/*
 * Reads a token by splitting it on dots, base64-decoding the middle segment and parsing that text
 * as token data. The expiry lookup reuses this parse, and the expiry test compares the payload's
 * exp against the current epoch seconds plus a configured margin.
 */
package dravoria.sdk.common.adapter.jwt

import io.ktor.util.decodeBase64String
import kotlinx.datetime.Clock
import dravoria.sdk.common.model.DravoriaSdkConfiguration
import dravoria.sdk.common.model.DravoriaSdkTokenData

class JwtAdapterImpl(
    private val configuration: DravoriaSdkConfiguration
) : JwtAdapter {
    override fun parseData(token: String): DravoriaSdkTokenData? {
        return try {
            val parts = token.split(".")
            // A token with any number of segments other than three yields null without decoding.
            if (parts.size != 3) return null

            val payloadBase64 = parts[1]
            val payloadJson = payloadBase64.decodeBase64String()

            DravoriaSdkTokenData.fromJson(payloadJson)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    }

    override fun isExpired(token: String): Boolean {
        // A token that cannot be parsed, or that has no exp, counts as not expired.
        val exp = getExpiredTime(token) ?: return false
        val now = Clock.System.now().toEpochMilliseconds() / 1000
        // With a tokenExtraSec of 604,800, a token expiring in six days already counts as expired.
        return now + configuration.tokenExtraSec >= exp
    }

    override fun getExpiredTime(token: String): Long? {
        val data = parseData(token)
        return data?.exp
    }
}
