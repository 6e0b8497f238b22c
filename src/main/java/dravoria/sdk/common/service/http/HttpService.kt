/*
 * Declares suspend GET, POST and HEAD calls that give back a status, body and success flag, or
 * null. retry has no default, so every call site must choose it, while headers default to an empty
 * map and body to null.
 */
package dravoria.sdk.common.service.http

import dravoria.sdk.common.model.DravoriaSdkHttpResponse

/**
 * Every method returns a nullable response, so callers must handle null.
 */
interface HttpService {
    suspend fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        retry: Boolean,
    ): DravoriaSdkHttpResponse?

    suspend fun post(
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: Any? = null,
        retry: Boolean,
    ): DravoriaSdkHttpResponse?

    suspend fun head(
        url: String,
        retry: Boolean,
    ): DravoriaSdkHttpResponse?
}
