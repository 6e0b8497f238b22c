/*
 * Declares the contract for SDK authentication: read-only state (initialization flag,
 * authentication, settings, API key), checks on that state, payload generation, suspending
 * authenticate, init and refresh calls, clearing, and a set of throw helpers. Every member except
 * isInitialized declares DravoriaSdkCommonException through @Throws, so Java and native callers
 * see it as a checked exception. The suspending members also declare CancellationException, which
 * lets cancellation reach non-Kotlin callers as an exception.
 */
package dravoria.sdk.common.service.auth

import kotlin.coroutines.cancellation.CancellationException
import dravoria.sdk.common.exception.DravoriaSdkCommonAuthenticationRequiredException
import dravoria.sdk.common.exception.DravoriaSdkCommonException
import dravoria.sdk.common.exception.DravoriaSdkCommonFailReachServerException
import dravoria.sdk.common.exception.DravoriaSdkCommonNotInitializedException
import dravoria.sdk.common.exception.DravoriaSdkCommonUnauthorizedRequestException
import dravoria.sdk.common.model.DravoriaSdkAuthentication
import dravoria.sdk.common.model.DravoriaSdkSettings

interface AuthService {
    /**
     * This is the only member with no declared exception, so callers can read it without exception
     * handling.
     */
    val isInitialized: Boolean
    @get:Throws(DravoriaSdkCommonException::class)
    val authentication: DravoriaSdkAuthentication?
    @get:Throws(DravoriaSdkCommonException::class)
    val settings: DravoriaSdkSettings?
    @get:Throws(DravoriaSdkCommonException::class)
    val apiKey: String
    @Throws(DravoriaSdkCommonException::class)
    fun isAuthenticated(): Boolean
    @Throws(DravoriaSdkCommonException::class)
    fun isAuthenticationExpired(): Boolean
    @Throws(DravoriaSdkCommonException::class)
    fun isInValidPeriod(): Boolean
    @Throws(DravoriaSdkCommonException::class)
    fun generatePayload(): String
    /**
     * Only baseUrl, apiKey, payload and signature are required; null TTLs and the default
     * externalId let callers omit the rest.
     */
    @Throws(DravoriaSdkCommonException::class, CancellationException::class)
    suspend fun authenticate(
        baseUrl: String,
        apiKey: String,
        payload: String,
        signature: String,
        accessTokenTTL: Long? = null,
        refreshTokenTTL: Long? = null,
        externalId: String = ""
    )
    /**
     * Takes the same optional TTLs as refresh, and forceRefresh defaults to false in both.
     */
    @Throws(DravoriaSdkCommonException::class, CancellationException::class)
    suspend fun init(accessTokenTTL: Long? = null, refreshTokenTTL: Long? = null, forceRefresh: Boolean = false)
    @Throws(DravoriaSdkCommonException::class, CancellationException::class)
    suspend fun refresh(accessTokenTTL: Long? = null, refreshTokenTTL: Long? = null, forceRefresh: Boolean = false)
    @Throws(DravoriaSdkCommonException::class)
    fun clear()
    @Throws(DravoriaSdkCommonException::class)
    fun throwException()
    @Throws(DravoriaSdkCommonAuthenticationRequiredException::class, DravoriaSdkCommonException::class)
    fun throwAuthenticationRequiredException()
    @Throws(DravoriaSdkCommonFailReachServerException::class, DravoriaSdkCommonException::class)
    fun throwFailReachServerException()
    @Throws(DravoriaSdkCommonNotInitializedException::class, DravoriaSdkCommonException::class)
    fun throwNonInitializedException()
    @Throws(DravoriaSdkCommonUnauthorizedRequestException::class, DravoriaSdkCommonException::class)
    fun throwUnauthorizedException()
    /**
     * Declares exactly the same exceptions as throwUnauthorizedException.
     */
    @Throws(DravoriaSdkCommonUnauthorizedRequestException::class, DravoriaSdkCommonException::class)
    fun throwUnauthorizedException2()
}
