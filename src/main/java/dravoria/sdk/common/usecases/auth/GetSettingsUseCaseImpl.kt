/*
 * Fetches a device's settings with a bearer-authenticated GET and maps each outcome to a settings
 * object, null or an exception. A null HTTP result returns null, and a 401 throws the unauthorized
 * exception. Any other failure throws the common exception, and so does a success body that cannot
 * be parsed. Every step is logged under one tag.
 */
package dravoria.sdk.common.usecases.auth

import dravoria.sdk.common.adapter.http.HttpAdapter
import dravoria.sdk.common.adapter.log.LogAdapter
import dravoria.sdk.common.domain.usecases.GetSettingsUseCase
import dravoria.sdk.common.exception.DravoriaSdkCommonException
import dravoria.sdk.common.exception.DravoriaSdkCommonUnauthorizedRequestException
import dravoria.sdk.common.model.DravoriaSdkHttpErrorResponse
import dravoria.sdk.common.model.DravoriaSdkLogSeverity
import dravoria.sdk.common.model.DravoriaSdkSettings
import dravoria.sdk.common.util.ApiHeadersUtil

internal class GetSettingsUseCaseImpl(
    private val httpAdapter: HttpAdapter,
    private val logAdapter: LogAdapter
) : GetSettingsUseCase {

    /**
     * Defaults to DEBUG; the error paths pass ERROR, and the error-model parser passes WARNING.
     */
    private fun log(message: String, severity: DravoriaSdkLogSeverity = DravoriaSdkLogSeverity.DEBUG) {
        logAdapter.add("get-settings-use-case", message, severity)
    }

    override suspend fun invoke(
        baseUrl: String,
        deviceID: String,
        accessToken: String
    ): DravoriaSdkSettings? {
        log(
            """
            Get Settings request:
            DeviceId: $deviceID
            """.trimIndent().trim()
        )

        val url = "$baseUrl/api/device/$deviceID/settings"

        val headers = mapOf(
            ApiHeadersUtil.AUTHORIZATION to "Bearer $accessToken"
        )

        val result = httpAdapter.get(
            url = url,
            headers = headers,
            retry = true
        ) ?: run {
            // A null adapter result is treated as no connectivity, so callers get null instead of
            // an exception.
            log("Request result: Null. We assume no connectivity")
            return null
        }

        // Trimmed so that a body holding only whitespace counts as empty in the checks below.
        val body = result.body.trim()

        if (result.isSuccess.not()) {
            // 401 is checked before the body is looked at, so it always raises the dedicated
            // unauthorized exception, whatever the body holds.
            if (result.code == 401) {
                throw DravoriaSdkCommonUnauthorizedRequestException()
            }

            if (body.isNotEmpty()) {
                // A body that parses as the error model throws with its detail; if parsing fails,
                // the null falls through to the raw-body message.
                parseErrorModel(body)?.let { error ->
                    log("‼️ Error: ${error.detail}", DravoriaSdkLogSeverity.ERROR)
                    throw DravoriaSdkCommonException(error.detail)
                }
            }

            val errorMessage = body.ifEmpty { "Unknown error" }
            log("‼️ Error: $errorMessage", DravoriaSdkLogSeverity.ERROR)
            throw DravoriaSdkCommonException(errorMessage)
        }

        return try {
            DravoriaSdkSettings.fromJson(result.body)
        } catch (error: Exception) {
            log("‼️ Error: $error", DravoriaSdkLogSeverity.ERROR)
            throw DravoriaSdkCommonException("Invalid settings information")
        }
    }

    private fun parseErrorModel(body: String): DravoriaSdkHttpErrorResponse? {
        return try {
            DravoriaSdkHttpErrorResponse.fromJson(body)
        } catch (error: Exception) {
            log("Error parsing DravoriaSdkHttpErrorResponse: $error", DravoriaSdkLogSeverity.WARNING)
            null
        }
    }
}
