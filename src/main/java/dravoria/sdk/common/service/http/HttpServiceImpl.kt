/*
 * Routes GET, POST and HEAD calls through one private execute method to the injected HttpAdapter.
 * That method returns the adapter's response, or null for an unsupported method or any exception,
 * which it prints. CancellationException is the one exception rethrown, so callers must treat null
 * as failure and cannot tell failures apart.
 */
package dravoria.sdk.common.service.http

import io.ktor.http.HttpMethod
import kotlin.coroutines.cancellation.CancellationException
import dravoria.sdk.common.adapter.http.HttpAdapter
import dravoria.sdk.common.exception.DravoriaSdkCommonException
import dravoria.sdk.common.model.DravoriaSdkHttpResponse

class HttpServiceImpl(private val httpAdapter: HttpAdapter) : HttpService {
    init {
        println("HttpServiceImpl created")
    }

    override suspend fun get(
        url: String,
        headers: Map<String, String>,
        retry: Boolean
    ): DravoriaSdkHttpResponse? {
        return execute(url, HttpMethod.Get, headers, null, retry)
    }

    override suspend fun post(
        url: String,
        headers: Map<String, String>,
        body: Any?,
        retry: Boolean
    ): DravoriaSdkHttpResponse? {
        return execute(url, HttpMethod.Post, headers, body, retry)
    }

    override suspend fun head(url: String, retry: Boolean): DravoriaSdkHttpResponse? {
        // The empty header map is never read, because execute calls the adapter's head with only
        // the url and retry flag.
        return execute(url, HttpMethod.Head, mutableMapOf(), null, retry)
    }

    // Failures are printed and reported as a null response; a cancellation is rethrown
    private suspend fun execute(
        url: String,
        method: HttpMethod,
        headers: Map<String, String>,
        body: Any?,
        retry: Boolean
    ): DravoriaSdkHttpResponse? {
        try {
            return when (method) {
                HttpMethod.Get -> httpAdapter.get(url, headers, retry)
                HttpMethod.Post -> httpAdapter.post(url, headers, body, retry)
                HttpMethod.Head -> httpAdapter.head(url, retry)
                else -> throw DravoriaSdkCommonException("Unsupported method")
            }
        } catch (e: Exception) {
            // This is rethrown before logging so a cancelled coroutine stops instead of continuing
            // with a null response.
            if (e is CancellationException) throw e
            e.printStackTrace()
        }
        return null
    }
}
