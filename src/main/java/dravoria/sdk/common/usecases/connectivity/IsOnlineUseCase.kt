package dravoria.sdk.common.usecases.connectivity

import kotlin.coroutines.cancellation.CancellationException
import dravoria.sdk.common.adapter.http.HttpAdapter
import dravoria.sdk.common.adapter.log.LogAdapter
import dravoria.sdk.common.model.DravoriaSdkLogSeverity

/**
 * Any non-null response counts as online, whatever its status; caching is off so a stored reply
 * cannot mask a dropped network.
 */
internal class IsOnlineUseCase(
    private val httpAdapter: HttpAdapter,
    private val logAdapter: LogAdapter,
) {

    private fun log(
        message: String,
        severity: DravoriaSdkLogSeverity = DravoriaSdkLogSeverity.DEBUG,
    ) {
        logAdapter.add(
            "is-online-use-case",
            message,
            severity
        )
    }

    /**
     * Determines whether the system is currently online by sending a HEAD request.
     * If the request fails, it is assumed that the system is offline.
     * @return `true` if a response was received; otherwise, `false`.
     */
    suspend operator fun invoke(): Boolean {
        return try {
            val url = "https://www.google.com"
            val response = httpAdapter.head(url, true)
            response != null
        } catch (e: Exception){
            if (e is CancellationException) throw e
            // Other failures are logged and mapped to offline, never rethrown.
            log("Error checking connectivity. Error: ${e.message}. Stacktrace: ${e.stackTraceToString()}")

            false
        }
    }
}
