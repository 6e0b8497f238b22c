/*
 * Exchanges a refresh token for a new authentication by POSTing to the exchange endpoint, with the
 * token sent as a Bearer authorization header and no request body. Calls on one instance run one
 * at a time behind a mutex. Each outcome maps to one result: a null adapter result gives null, a
 * success gives the parsed authentication, 401 throws the unauthorized exception, and any other
 * failure throws a common exception carrying either the parsed error detail or the raw body.
 */
package dravoria.sdk.common.usecases.auth

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import dravoria.sdk.common.adapter.http.HttpAdapter
import dravoria.sdk.common.adapter.log.LogAdapter
import dravoria.sdk.common.domain.usecases.RefreshTokenUseCase
import dravoria.sdk.common.exception.DravoriaSdkCommonException
import dravoria.sdk.common.exception.DravoriaSdkCommonUnauthorizedRequestException
import dravoria.sdk.common.model.DravoriaSdkAuthentication
import dravoria.sdk.common.model.DravoriaSdkHttpErrorResponse
import dravoria.sdk.common.model.DravoriaSdkLogSeverity
import dravoria.sdk.common.util.ApiHeadersUtil

internal class RefreshTokenUseCaseImpl(
    private val httpAdapter: HttpAdapter,
    private val logAdapter: LogAdapter,
) : RefreshTokenUseCase {

    /**
     * Held for the whole of invoke, so concurrent callers on the same instance wait and their
     * exchanges never overlap; a second caller starts its request only after the first has
     * returned or thrown.
     */
    private val mutex = Mutex()

    private fun log(message: String, severity: DravoriaSdkLogSeverity = DravoriaSdkLogSeverity.DEBUG) {
        logAdapter.add("refresh-token-use-case", message, severity)
    }

    override suspend fun invoke(
        baseUrl: String,
        apiKey: String,
        refreshToken: String,
        deviceID: String,
        accessTokenTTL: Long?,
        refreshTokenTTL: Long?,
    ): DravoriaSdkAuthentication? = mutex.withLock {

        // Credentials are masked so they never reach the log
        log(
            """
            Refresh Token request:
            ApiKey: ***
            DeviceId: $deviceID
            RefreshToken: ***
            AccessTokenTTL: $accessTokenTTL
            RefreshTokenTTL: $refreshTokenTTL
            """.trimIndent()
                .trim()
        )

        val headers = mutableMapOf<String, String>()
        headers[ApiHeadersUtil.API_KEY] = apiKey
        headers[ApiHeadersUtil.DEVICE_ID] = deviceID
        headers[ApiHeadersUtil.AUTHORIZATION] = "Bearer $refreshToken"

        // A null TTL omits its header entirely, while zero or negative values are still sent as
        // text, for example -1 becomes "-1".
        if (accessTokenTTL != null) {
            headers[ApiHeadersUtil.ACCESS_TOKEN_TTL] = accessTokenTTL.toString()
        }

        if (refreshTokenTTL != null) {
            headers[ApiHeadersUtil.REFRESH_TOKEN_TTL] = refreshTokenTTL.toString()
        }

        val url = "$baseUrl/api/authenticate/exchange"

        val result = httpAdapter.post(
            url = url,
            headers = headers,
            retry = true,
        )

        // A null result from the adapter is reported to the caller as null rather than thrown, so
        // callers must handle null separately from errors.
        if (result == null) {
            log("Request result: Null. We assume no connectivity")
            return@withLock null
        }

        val body = result.body.trim()

        if (result.isSuccess) {
            // Any parsing failure is logged and replaced by a generic exception, so the original
            // parse error does not reach the caller.
            return@withLock try {
                DravoriaSdkAuthentication.fromJson(body)
            } catch (e: Exception) {
                log("‼️ Error: $e", DravoriaSdkLogSeverity.ERROR)

                throw DravoriaSdkCommonException(
                    message = "Invalid authentication information"
                )
            }
        }

        // Checked before the body is read, so a 401 always throws the unauthorized exception
        // whatever error body it carries.
        if (result.code == 401) {
            throw DravoriaSdkCommonUnauthorizedRequestException()
        }

        // An empty body skips error parsing and falls through, so for example a 500 with an empty
        // body ends with the message "Unknown error".
        if (body.isNotEmpty()) {
            val error = try {
                DravoriaSdkHttpErrorResponse.fromJson(
                    json = body
                )
            } catch (e: Exception) {
                log("Error parsing DravoriaSdkHttpErrorResponse: $e", DravoriaSdkLogSeverity.WARNING)
                null
            }

            if (error != null) {
                log("‼️ Error: ${error.detail}", DravoriaSdkLogSeverity.ERROR)

                throw DravoriaSdkCommonException(
                    message = error.detail
                )
            }
        }

        // Reached when the body is empty or is not a parsable error response; a non-empty body is
        // then used verbatim as the exception message.
        log("‼️ Error: ${body.ifEmpty { "Unknown error" }}", DravoriaSdkLogSeverity.ERROR)

        throw DravoriaSdkCommonException(
            message = body.ifEmpty { "Unknown error" }
        )

    }

}
