/*
 * Fetches the caller's public IP from the given URL and returns it wrapped in a
 * DravoriaSdkIpResult, or null on any failure. invoke sends a single GET without retry and hands
 * only a successful body to parseResponse, which logs JSON parse errors and turns them into null
 * itself. Exceptions from the HTTP call are printed, logged at DEBUG through the log helper and
 * also end in null.
 */
package dravoria.sdk.common.usecases.ip

import dravoria.sdk.common.adapter.http.HttpAdapter
import dravoria.sdk.common.adapter.log.LogAdapter
import dravoria.sdk.common.model.DravoriaSdkIPResponse
import dravoria.sdk.common.model.DravoriaSdkIpResult
import dravoria.sdk.common.model.DravoriaSdkLogSeverity

internal class FetchIpUseCase(
    private val httpAdapter: HttpAdapter,
    private val logAdapter: LogAdapter
) {
    private fun log(
        message: String,
        severity: DravoriaSdkLogSeverity = DravoriaSdkLogSeverity.DEBUG
    ) {
        logAdapter.add(
            "fetch-ip-use-case",
            message,
            severity
        )
    }

    suspend operator fun invoke(url: String): DravoriaSdkIpResult? {
        try {
            val response = httpAdapter.get(url, retry = false)

            // A null response and a non-success status both give null without any logging.
            return if (response?.isSuccess == true) {
                parseResponse(response.body)?.let {
                    DravoriaSdkIpResult(it.origin)
                }
            } else null
        } catch (exception: Exception) {
            exception.printStackTrace()

            log(
                message = "Error. Message: ${exception.message}. Stacktrace: ${exception.stackTraceToString()}"
            )
        }
        return null
    }

    /**
     * Parses the raw JSON response into a [DravoriaSdkIPResponse] object.
     */
    private fun parseResponse(response: String): DravoriaSdkIPResponse? {
        return try {
            DravoriaSdkIPResponse.fromJson(response)
        } catch (exception: Exception) {
            log(
                message = "Error parsing ip response. $exception"
            )

            return null
        }
    }
}
