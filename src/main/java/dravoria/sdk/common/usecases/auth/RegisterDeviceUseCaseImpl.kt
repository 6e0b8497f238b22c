/*
 * Registers a device by POSTing a signed JSON payload to the device endpoint and turning the
 * response into an authentication. Unlike the refresh flow it has no mutex, so concurrent calls
 * can run side by side. Optional headers are added only when their values are meaningful. A null
 * adapter result returns null, a success returns the parsed authentication, 401 or 403 throws the
 * unauthorized exception, and other failures throw a common exception built from the error detail
 * or the raw body.
 */
package dravoria.sdk.common.usecases.auth

import dravoria.sdk.common.adapter.http.HttpAdapter
import dravoria.sdk.common.adapter.log.LogAdapter
import dravoria.sdk.common.domain.usecases.RegisterDeviceUseCase
import dravoria.sdk.common.exception.DravoriaSdkCommonException
import dravoria.sdk.common.exception.DravoriaSdkCommonUnauthorizedRequestException
import dravoria.sdk.common.model.DravoriaSdkAuthentication
import dravoria.sdk.common.model.DravoriaSdkHttpErrorResponse
import dravoria.sdk.common.model.DravoriaSdkLogSeverity
import dravoria.sdk.common.util.ApiHeadersUtil

class RegisterDeviceUseCaseImpl(
    private val httpAdapter: HttpAdapter,
    private val logAdapter: LogAdapter,
) : RegisterDeviceUseCase {

    private fun log(message: String, severity: DravoriaSdkLogSeverity = DravoriaSdkLogSeverity.DEBUG) {
        logAdapter.add("register-device-use-case", message, severity)
    }

    override suspend fun invoke(
        baseUrl: String,
        apiKey: String,
        payload: String,
        signature: String,
        deviceID: String?,
        accessTokenTTL: Long?,
        refreshTokenTTL: Long?,
        externalId: String,
    ): DravoriaSdkAuthentication? = run {
        // The API key is masked so it never reaches the log
        log(
            """
            RegisterDevice request:
            ApiKey: ***
            Payload: $payload
            Signature: $signature
            DeviceId: $deviceID
            AccessTokenTTL: $accessTokenTTL
            RefreshTokenTTL: $refreshTokenTTL
            """.trimIndent()
                .trim()
        )

        val headers = mutableMapOf<String, String>()
        headers[ApiHeadersUtil.API_KEY] = apiKey
        headers[ApiHeadersUtil.SIGNATURE] = signature
        headers[ApiHeadersUtil.CONTENT_TYPE] = "application/json"

        // A blank external ID such as "  " is skipped, but a non-blank one is sent untrimmed.
        if (externalId.trim().isNotEmpty()) {
            headers[ApiHeadersUtil.MULTITENANT_EXTERNAL_ID] = externalId
        }

        // Only positive TTLs are sent, so 0 or -5 omits the header, whereas the refresh flow sends
        // any non-null TTL.
        if (accessTokenTTL != null && accessTokenTTL > 0) {
            headers[ApiHeadersUtil.ACCESS_TOKEN_TTL] = accessTokenTTL.toString()
        }

        if (refreshTokenTTL != null && refreshTokenTTL > 0) {
            headers[ApiHeadersUtil.REFRESH_TOKEN_TTL] = refreshTokenTTL.toString()
        }

        // A null or blank device ID omits the header, which lets a first registration go out
        // without one.
        if (deviceID != null && deviceID.trim().isNotEmpty()) {
            headers[ApiHeadersUtil.DEVICE_ID] = deviceID
        }

        val url = "$baseUrl/api/device"

        // The payload is sent unchanged as the request body, matching the JSON content type set
        // above.
        val result = httpAdapter.post(
            url = url,
            headers = headers,
            body = payload,
            retry = true,
        )

        // No connectivity is signalled to the caller by returning null rather than by throwing.
        if (result == null) {
            log("Request result: Null. We assume no connectivity")
            return@run null
        }

        val body = result.body.trim()

        if (result.isSuccess) {
            return@run try {
                // Parses the untrimmed body, while the trimmed copy is used only for the emptiness
                // checks and the fallback message.
                DravoriaSdkAuthentication.fromJson(result.body)
            } catch (e: Exception) {
                log("‼️ Error: $e", DravoriaSdkLogSeverity.ERROR)

                throw DravoriaSdkCommonException(
                    message = "Invalid authentication information"
                )
            }
        }

        // Both 401 and 403 count as unauthorized here and throw before any error body is read.
        if (result.code == 401 || result.code == 403) {
            throw DravoriaSdkCommonUnauthorizedRequestException()
        }

        // An empty body skips error parsing, so the method ends with the message "Unknown error".
        if (body.isNotEmpty()) {
            val error = try {
                DravoriaSdkHttpErrorResponse.fromJson(
                    json = result.body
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

        // Reached when the body is empty or is not a parsable error response; the trimmed body
        // then becomes the exception message.
        log("‼️ Error: ${body.ifEmpty { "Unknown error" }}", DravoriaSdkLogSeverity.ERROR)

        throw DravoriaSdkCommonException(
            message = body.ifEmpty { "Unknown error" }
        )
    }

}
