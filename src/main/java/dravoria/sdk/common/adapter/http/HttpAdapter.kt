/*
 * Defines a coroutine-based contract for GET, POST and HEAD requests, each returning a nullable
 * DravoriaSdkHttpResponse and taking a retry flag plus an optional logging flag.
 */
package dravoria.sdk.common.adapter.http

import dravoria.sdk.common.model.DravoriaSdkHttpResponse

interface HttpAdapter {
    /**
     * The retry parameter has no default, so every caller must choose it explicitly; headers
     * default to empty and logging to enabled.
     */
    suspend fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        retry: Boolean,
        addLogs: Boolean = true,
    ): DravoriaSdkHttpResponse?

    suspend fun post(
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: Any? = null,
        retry: Boolean,
        addLogs: Boolean = true,
    ): DravoriaSdkHttpResponse?

    suspend fun head(
        url: String,
        retry: Boolean,
        addLogs: Boolean = true,
    ): DravoriaSdkHttpResponse?
}
