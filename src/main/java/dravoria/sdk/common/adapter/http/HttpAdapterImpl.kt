/*
 * Sends GET, POST and HEAD requests through the single Ktor client built in init and turns each
 * reply into a DravoriaSdkHttpResponse. The three public methods differ only in what they pass to
 * execute: they start the retry counter at 0 and set the retry cap to 5 when retry is true, else
 * 0. execute logs the request when addLogs is set, picks the matching builder helper, runs it, and
 * calls itself again on a non-success status. The helpers each build a fresh HttpRequestBuilder
 * and run it through an HttpStatement on the shared client.
 */
package dravoria.sdk.common.adapter.http

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.isSuccess
import io.ktor.utils.io.InternalAPI
import kotlin.coroutines.cancellation.CancellationException
import dravoria.sdk.common.exception.DravoriaSdkCommonException
import dravoria.sdk.common.exception.DravoriaSdkCommonExceptionType
import dravoria.sdk.common.model.DravoriaSdkHttpResponse
import dravoria.sdk.common.model.DravoriaSdkLog
import dravoria.sdk.common.model.DravoriaSdkLogModule
import dravoria.sdk.common.model.DravoriaSdkLogSeverity
import dravoria.sdk.common.service.log.LogService

/**
 * Sends GET, POST and HEAD requests through one Ktor client owned by this instance. Returns a
 * DravoriaSdkHttpResponse, or null when the call throws, unless it was cancelled.
 */
internal class HttpAdapterImpl(
    private val logService: LogService,
) : HttpAdapter {

    /**
     * Built once in init and shared by all three request helpers, so every request made by this
     * instance goes through the same client.
     */
    private val client: HttpClient

    init {
        println("HttpAdapterImpl created")
        client = HttpClient()
    }

    /**
     * Wraps a message in a DravoriaSdkLog tagged "http-adapter" in the COMMON module and passes it
     * to logService. Every call in this class leaves severity at the DEBUG default.
     */
    private fun log(
        message: String,
        severity: DravoriaSdkLogSeverity = DravoriaSdkLogSeverity.DEBUG,
    ) {
        logService.add(
            log = DravoriaSdkLog(
                tag = "http-adapter",
                message = message,
                severity = severity,
                module = DravoriaSdkLogModule.COMMON,
            )
        )
    }

    /**
     * With retry true the cap is 5, so a server that keeps failing gets up to six GET requests:
     * the first try plus five retries.
     */
    override suspend fun get(
        url: String,
        headers: Map<String, String>,
        retry: Boolean,
        addLogs: Boolean,
    ): DravoriaSdkHttpResponse? = this.execute(
        url = url,
        method = HttpMethod.Get,
        headers = headers,
        body = null,
        retry = 0,
        maxRetry = if (retry) 5 else 0,
        addLogs = addLogs,
    )

    override suspend fun post(
        url: String,
        headers: Map<String, String>,
        body: Any?,
        retry: Boolean,
        addLogs: Boolean
    ): DravoriaSdkHttpResponse? = this.execute(
        url = url,
        method = HttpMethod.Post,
        headers = headers,
        body = body,
        retry = 0,
        maxRetry = if (retry) 5 else 0,
        addLogs = addLogs,
    )

    /**
     * Sends no headers and no body. Only the status is meaningful, since a HEAD reply has an empty
     * body.
     */
    override suspend fun head(
        url: String,
        retry: Boolean,
        addLogs: Boolean,
    ): DravoriaSdkHttpResponse? = this.execute(
        url = url,
        method = HttpMethod.Head,
        headers = emptyMap(),
        body = null,
        retry = 0,
        maxRetry = if (retry) 5 else 0,
        addLogs = addLogs,
    )

    // Non-successful responses are retried until maxRetry is reached; any exception but a
    // cancellation yields null.
    private suspend fun execute(
        url: String,
        method: HttpMethod,
        headers: Map<String, String>,
        body: Any?,
        retry: Int,
        maxRetry: Int,
        addLogs: Boolean,
    ): DravoriaSdkHttpResponse? {
        // Any exception ends in null and is never retried. This includes the unsupported-method
        // throw below and a failure inside a retry. A cancellation is rethrown.
        try {
            // Only Get, Post and Head reach a helper. Any other method throws, and the catch below
            // turns that into null.
            val response = when (method) {
                HttpMethod.Get -> {
                    if (addLogs) this.log(message = """
                            GET -> $url
                            Headers: $headers
                            """.trimIndent().trim())
                    this.executeGet(
                        url = url,
                        headers = headers,
                    )
                }
                HttpMethod.Post -> {
                    if (addLogs) this.log(message = """
                            POST -> $url
                            Headers: $headers
                            Body: $body
                            """.trimIndent().trim())
                    this.executePost(
                        url = url,
                        headers = headers,
                        body = body,
                    )
                }
                HttpMethod.Head -> {
                    if (addLogs) this.log(message = """
                            Head -> $url
                            """.trimIndent().trim())
                    this.executeHead(
                        url = url,
                    )
                }
                else -> throw DravoriaSdkCommonException(
                    message = "Unsupported method",
                    type = DravoriaSdkCommonExceptionType.Generic,
                )
            }

            // The branch is entered only on a non-success status. With the cap at 0 it does
            // nothing, and the failed response falls through and is returned as is.
            if (response.status.isSuccess().not()) {
                if (maxRetry > 0 && addLogs) {
                    this.log(message = """
                        Error. Status code: ${response.status.value}. Status name: ${response.status.description}
                    """.trimIndent().trim())
                    // The failing body is read here only for the log, before the request is sent
                    // again.
                    this.log(message = "Body: ${response.bodyAsText()}")
                    this.log(message = "ℹ\uFE0F Retry ${retry + 1}")
                }
                // Trace with the cap at 5: counter 0 fails and recurses with 1, and so on until
                // counter 5 fails. Since 5 < 5 is false, that last response falls through to be
                // returned.
                if (maxRetry > 0 && retry < maxRetry) {
                    return this.execute(
                        method = method,
                        url = url,
                        headers = headers,
                        body = body,
                        retry = retry + 1,
                        maxRetry = maxRetry,
                        addLogs = addLogs,
                    )
                }
            }

            // Reached on success or when retries are used up. A final failure still returns a
            // response with isSuccess false and its status code, not null.
            val status = response.status.value
            val resultBody = response.bodyAsText()
            val isSuccess = response.status.isSuccess()

            if (addLogs) {
                this.log(
                    message = """
                    Status code: ${response.status.value}
                    Status name: ${response.status.description}
                    Body: $resultBody
                    """.trimIndent().trim()
                )
            }

            return DravoriaSdkHttpResponse(
                code = status,
                body = resultBody,
                isSuccess = isSuccess,
            )
        } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation working. Turning it into null would let a
            // cancelled caller go on as if the request had just failed.
            if (e is CancellationException) throw e
            if (addLogs) {
                this.log(
                    message = "Error. Message: ${e.message}. Stacktrace: ${e.stackTraceToString()}"
                )
            }
            return null
        }
    }

    private suspend fun executeGet(
        url: String,
        headers: Map<String, String>,
    ): HttpResponse {
        // The URL is applied first, then each map entry becomes one header, and the method is set
        // last, before the statement runs.
        val request = HttpRequestBuilder()
        request.url(urlString = url)

        headers.forEach {
            request.header(key = it.key, value = it.value)
        }
        request.method = HttpMethod.Get

        // The statement pairs the built request with the shared client, and execute() sends it and
        // returns the HttpResponse.
        val statement = HttpStatement(
            builder = request,
            client = client,
        )

        return statement.execute()
    }

    /**
     * The opt-in is needed because executePost writes bodyType, which Ktor marks as an internal
     * API.
     */
    @OptIn(InternalAPI::class)
    private suspend fun executePost(
        url: String,
        headers: Map<String, String>,
        body: Any?,
    ): HttpResponse {
        val request = HttpRequestBuilder()
        request.url(urlString = url)

        // A null body skips setBody entirely, so the POST is sent without a body.
        if (body != null) {
            if (body is OutgoingContent) {
                request.setBody(body = body)
                // setBody records type info for the value. Clearing it for OutgoingContent leaves
                // the body as ready-made content instead of a value to be converted.
                request.bodyType = null
            } else {
                request.setBody(body = body)
            }
        }

        headers.forEach {
            request.header(key = it.key, value = it.value)
        }
        request.method = HttpMethod.Post

        val statement = HttpStatement(
            builder = request,
            client = client,
        )

        return statement.execute()
    }

    private suspend fun executeHead(
        url: String,
    ): HttpResponse {
        // Unlike the GET and POST helpers, no headers are added, because head() takes none.
        val request = HttpRequestBuilder()
        request.url(urlString = url)

        request.method = HttpMethod.Head

        val statement = HttpStatement(
            builder = request,
            client = client,
        )

        return statement.execute()
    }
}
