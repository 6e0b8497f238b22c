package dravoria.sdk.common.util

/**
 * Header names shared by request code. HTTP header names are case-insensitive, so the mixed casing
 * here does not affect matching by compliant servers.
 */
internal class ApiHeadersUtil {
    companion object {
        /**
         * API Key for API authentication header
         */
        const val API_KEY = "x-authentication-api-key"
        /**
         * Device Id header
         */
        const val DEVICE_ID = "x-authentication-device-id"
        /**
         * Primary signature header for the requests
         */
        const val SIGNATURE = "x-authentication-signature"
        /**
         * Authorization token header
         */
        const val AUTHORIZATION = "Authorization"
        /**
         * Content type for the requests
         */
        const val CONTENT_TYPE = "Content-Type"
        /**
         * Access token expire time header
         */
        const val ACCESS_TOKEN_TTL = "x-access-ttl"
        /**
         * Refresh token expire time header
         */
        const val REFRESH_TOKEN_TTL = "x-refresh-ttl"

        /**
         * Multitenant external id header
         */
        const val MULTITENANT_EXTERNAL_ID = "x-multitenant-external-id"

    }
}
