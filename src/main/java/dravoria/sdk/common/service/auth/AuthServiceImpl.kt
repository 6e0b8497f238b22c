/*
 * Keeps the SDK's sign-in state in an AuthRepository: it registers a device for tokens, refreshes
 * those tokens, fetches settings and wipes stored state. authenticate() stores the base URL, API
 * key and authentication. init() then needs that stored authentication, calls refresh() and
 * fetches settings, and it sets initialized to true only once every step has finished. The read
 * accessors wrap repository reads, log any failure and rethrow it as a generic exception.
 * Unauthorized responses and missing credentials clear the repository before throwing, while null
 * or failed server results fall back to cached data where one exists.
 */
package dravoria.sdk.common.service.auth

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.datetime.Clock
import dravoria.sdk.common.adapter.log.LogAdapter
import dravoria.sdk.common.domain.usecases.GetSettingsUseCase
import dravoria.sdk.common.domain.usecases.RefreshTokenUseCase
import dravoria.sdk.common.domain.usecases.RegisterDeviceUseCase
import dravoria.sdk.common.exception.DravoriaSdkCommonAuthenticationRequiredException
import dravoria.sdk.common.exception.DravoriaSdkCommonException
import dravoria.sdk.common.exception.DravoriaSdkCommonFailReachServerException
import dravoria.sdk.common.exception.DravoriaSdkCommonNotInitializedException
import dravoria.sdk.common.exception.DravoriaSdkCommonUnauthorizedRequestException
import dravoria.sdk.common.model.DravoriaJwtInfo
import dravoria.sdk.common.model.DravoriaSdkAuthentication
import dravoria.sdk.common.model.DravoriaSdkConfiguration
import dravoria.sdk.common.model.DravoriaSdkLogSeverity
import dravoria.sdk.common.model.DravoriaSdkSettings
import dravoria.sdk.common.repository.auth.AuthRepository
import dravoria.sdk.common.usecases.auth.GetTokenExpirationUseCase
import dravoria.sdk.common.util.DravoriaSdkDeviceUtil

internal class AuthServiceImpl(
    private val authRepository: AuthRepository,
    private val configuration: DravoriaSdkConfiguration,
    private val logAdapter: LogAdapter,
    private val getTokenExpirationUseCase: GetTokenExpirationUseCase,
    private val registerDeviceUseCase: RegisterDeviceUseCase,
    private val getSettingsUseCase: GetSettingsUseCase,
    private val refreshTokenUseCase: RefreshTokenUseCase
) : AuthService {
    /**
     * Set to false at the start of authenticate() and init() and by clear(), and set to true only
     * on the last line of a completed init(), so any throw in between leaves it false.
     */
    var initialized: Boolean = false

    init {
        println("AuthServiceImpl created")
    }

    /**
     * Counts as authenticated whenever a non-blank API key is stored; it does not look at tokens
     * or their expiry, so stored but expired tokens still return true.
     */
    override fun isAuthenticated(): Boolean {
        return try {
            authRepository.apiKey.trim().isNotEmpty()
        } catch (exception: Exception) {
            exception.printStackTrace()
            log(
                message = "Error getting isAuthenticated. ${exception.message}",
                severity = DravoriaSdkLogSeverity.ERROR
            )
            // throwException() returns Nothing, which lets the catch branch type-check as Boolean;
            // the original cause is replaced by a generic "Unknown error" exception.
            throwException()
        }
    }

    override fun isAuthenticationExpired(): Boolean {
        return try {
            // With no stored authentication this returns false ("not expired"), so callers must
            // check authentication or isAuthenticated() separately.
            val authentication = authRepository.authentication ?: return false
            // Expiry is judged on the access token alone; an expired refresh token with a live
            // access token reads as not expired.
            getTokenExpirationUseCase(authentication.accessToken).isExpired
        } catch (exception: Exception) {
            exception.printStackTrace()
            log(
                message = "Error getting isAuthenticationExpired. ${exception.message}",
                severity = DravoriaSdkLogSeverity.ERROR
            )
            throwException()
        }
    }

    /**
     * Returns the stored key trimmed, so a stored "  abc " reads as "abc"; validateApiKey() and
     * authenticate() both read the key through this getter.
     */
    override val apiKey: String get() {
        return try {
            authRepository.apiKey.trim()
        } catch (exception: Exception) {
            exception.printStackTrace()
            log(
                message = "Error getting the apiKey. ${exception.message}",
                severity = DravoriaSdkLogSeverity.ERROR
            )
            throwException()
        }
    }

    override val isInitialized: Boolean get() {
        return initialized
    }

    override val authentication: DravoriaSdkAuthentication? get() {
        return try {
            authRepository.authentication
        } catch (exception: Exception) {
            exception.printStackTrace()
            log(
                message = "Error getting the authentication. ${exception.message}",
                severity = DravoriaSdkLogSeverity.ERROR
            )
            throwException()
        }
    }

    override val settings: DravoriaSdkSettings? get() {
        return try {
            authRepository.settings
        } catch (exception: Exception) {
            exception.printStackTrace()
            log(
                message = "Error getting the settings. ${exception.message}",
                severity = DravoriaSdkLogSeverity.ERROR
            )
            throwException()
        }
    }

    /**
     * Both values are epoch milliseconds. With a stored stamp of 1_000 and authValidPeriod of
     * 4_000, a now of 5_000 gives 4_000 <= 4_000 and returns true, while 5_001 returns false. The
     * stamp is written only when init() gets fresh settings.
     */
    override fun isInValidPeriod(): Boolean {
        return try {
            val date = authRepository.lastValidAuthTimestamp
                ?: return false

            val now = Clock.System.now().toEpochMilliseconds()
            (now - date) <= configuration.authValidPeriod
        } catch (exception: Exception) {
            exception.printStackTrace()
            log(
                message = "Error checking the validity period. ${exception.message}",
                severity = DravoriaSdkLogSeverity.ERROR
            )
            // Unlike the other accessors, a failure here gives false instead of throwing.
            return false
        }
    }

    private fun log(
        message: String,
        severity: DravoriaSdkLogSeverity = DravoriaSdkLogSeverity.INFO
    ) {
        // Every message goes out under the "auth-service" tag, at INFO unless a severity is given.
        logAdapter.add("auth-service", message, severity)
    }

    /**
     * Builds the JSON by string interpolation: brand, model, os and osVersion become quoted
     * strings, and timestamp is a bare number in epoch milliseconds.
     */
    override fun generatePayload(): String {
        return try {
            log(
                message = "Generate payload request"
            )
            "{\"brand\":\"${DravoriaSdkDeviceUtil.instance.brand}\",\"model\":\"${DravoriaSdkDeviceUtil.instance.model}\",\"os\":\"${DravoriaSdkDeviceUtil.instance.platform}\",\"osVersion\":\"${DravoriaSdkDeviceUtil.instance.osVersion}\",\"timestamp\":${Clock.System.now().toEpochMilliseconds()}}"
        } catch (e: Exception) {
            e.printStackTrace()
            log(
                message = "Error generating the payload. ${e.message}",
                severity = DravoriaSdkLogSeverity.ERROR
            )
            // Any failure, such as reading device info, is logged and surfaces as a
            // DravoriaSdkCommonException carrying a fixed message.
            throw DravoriaSdkCommonException("Error generating payload")
        }
    }

    override suspend fun authenticate(
        baseUrl: String,
        apiKey: String,
        payload: String,
        signature: String,
        accessTokenTTL: Long?,
        refreshTokenTTL: Long?,
        externalId: String
    ) {
        log(
            message = """
            Authenticate request:
            Payload: $payload
            """.trimIndent().trim()
        )
        // The blank-argument checks run before any state changes, so rejected input leaves the
        // stored credentials and the initialized flag as they were.
        if (baseUrl.trim().isEmpty()) throw DravoriaSdkCommonException("Invalid base url")
        if (apiKey.trim().isEmpty()) throw DravoriaSdkCommonException("Invalid API key")
        if (payload.trim().isEmpty()) throw DravoriaSdkCommonException("Invalid payload")
        if (signature.trim().isEmpty()) throw DravoriaSdkCommonException("Invalid signature")

        // From here on the service counts as uninitialized until a later init() completes, even
        // when authentication succeeds.
        initialized = false

        val currentApiKey: String = this.apiKey
        // Stored state is wiped only when a non-blank key is already stored and differs from the
        // new one; a first authentication or a repeat with the same key keeps the cached
        // authentication and settings.
        if (currentApiKey.trim().isNotEmpty() && currentApiKey != apiKey) {
            clear()
        }

        var newAuthentication: DravoriaSdkAuthentication? = null

        try {
            // The stored deviceId is sent along, and clear() never resets it, so a device keeps
            // its id across key changes and wipes.
            newAuthentication = registerDeviceUseCase.invoke(
                baseUrl = baseUrl,
                apiKey = apiKey,
                payload = payload,
                signature = signature,
                deviceID = authRepository.deviceId,
                accessTokenTTL = accessTokenTTL,
                refreshTokenTTL = refreshTokenTTL,
                externalId = externalId
            )
        } catch (exception: Exception) {
            // Cancellation is rethrown before any logging or clearing, so cancelling the coroutine
            // leaves stored state alone and is not turned into an SDK error.
            if (exception is CancellationException) throw exception
            exception.printStackTrace()
            log(
                message = "The server returned an error while attempting to register the device. Error: $exception",
                severity = DravoriaSdkLogSeverity.ERROR
            )

            // Any registration error but a cancellation wipes stored credentials before rethrowing.
            // SDK exceptions keep their type, and anything else becomes the generic "Unknown error".
            clear()

            when (exception) {
                is DravoriaSdkCommonUnauthorizedRequestException -> throw exception
                is DravoriaSdkCommonException -> throw exception
                else -> throwException()
            }
        }

        // The base URL is saved even when registration returned null; if no cached authentication
        // exists, the clear() below blanks it again.
        authRepository.baseUrl = baseUrl

        // The API key is persisted only on this branch, and the device id is replaced by the id
        // the server returned.
        if (newAuthentication != null) {
            authRepository.apiKey = apiKey
            authRepository.authentication = newAuthentication
            authRepository.deviceId = newAuthentication.id
            printTokens(newAuthentication)
        } else {
            log(
                message = "Failed to reach the server",
                severity = DravoriaSdkLogSeverity.WARNING
            )

            // With a null registration result the stored authentication is reused. If the key had
            // changed, clear() above already removed it, so this path clears again and throws the
            // fail-to-reach-server exception.
            authentication ?: run {
                log(
                    message = "There is no current authentication",
                    severity = DravoriaSdkLogSeverity.WARNING
                )
                clear()
                throwFailReachServerException()
            }

            log(
                message = "Using is a previous version of the authentication",
                severity = DravoriaSdkLogSeverity.WARNING
            )
        }
    }

    /**
     * The order matters: check the stored authentication, refresh the tokens, read the
     * authentication again, then fetch settings, and mark initialized only at the end.
     */
    override suspend fun init(accessTokenTTL: Long?, refreshTokenTTL: Long?, forceRefresh: Boolean) {
        log("Init request")

        initialized = false

        // Fails fast with an authentication-required exception, after clearing, before any network
        // call is made.
        validateAuthentication()

        refresh(
            accessTokenTTL = accessTokenTTL,
            refreshTokenTTL = refreshTokenTTL,
            forceRefresh = forceRefresh
        )

        // Read again because refresh() may have stored new tokens, so the settings request uses
        // the current access token and device id.
        val currentAuthentication: DravoriaSdkAuthentication = validateAuthentication()
        var newSettings: DravoriaSdkSettings? = null

        try {
            newSettings = getSettingsUseCase.invoke(
                baseUrl = authRepository.baseUrl,
                deviceID = currentAuthentication.id,
                accessToken = currentAuthentication.accessToken
            )
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            exception.printStackTrace()
            log(
                message = "The server returned an error while attempting to fetch the settings. Error: $exception",
                severity = DravoriaSdkLogSeverity.ERROR
            )

            // Only an unauthorized response clears state. Other failures but a cancellation fall
            // through to the cached-settings path below.
            when (exception) {
                is DravoriaSdkCommonUnauthorizedRequestException -> {
                    clear()
                    throw exception
                }
                else -> {
                    // Nothing to do
                }
            }
        }

        if (newSettings != null) {
            // Only fresh settings move the validity stamp; the cached-settings path leaves it
            // unchanged, so isInValidPeriod() eventually turns false while the server stays
            // unreachable.
            authRepository.lastValidAuthTimestamp = Clock.System.now().toEpochMilliseconds()
            authRepository.settings = newSettings
        } else {
            log(
                message = "Fail to reach the server",
                severity = DravoriaSdkLogSeverity.WARNING
            )

            // Falls back to stored settings when the fetch returned null or failed for a reason
            // other than unauthorized; with none stored it clears everything and throws.
            settings ?: run {
                log(
                    message = "There is no current settings",
                    severity = DravoriaSdkLogSeverity.WARNING
                )
                clear()
                throwFailReachServerException()
            }

            log(
                message = "Using cached settings",
                severity = DravoriaSdkLogSeverity.WARNING
            )
        }

        // Reached both with fresh settings and with cached ones, so initialized does not mean the
        // server was reached.
        initialized = true
    }

    /**
     * Needs both a stored authentication and a non-blank API key; if either is missing it clears
     * state and throws an authentication-required exception.
     */
    override suspend fun refresh(accessTokenTTL: Long?, refreshTokenTTL: Long?, forceRefresh: Boolean) {
        log("Refresh request:")

        val currentAuthentication: DravoriaSdkAuthentication = validateAuthentication()
        val currentApiKey: String = validateApiKey()

        val refreshTokenInfo: DravoriaJwtInfo = getTokenExpirationUseCase(currentAuthentication.refreshToken)
        val accessTokenInfo: DravoriaJwtInfo = getTokenExpirationUseCase(currentAuthentication.accessToken)

        log(
            message = """
            Refresh Token Expiration Time: ${refreshTokenInfo.expirationTime} - ${refreshTokenInfo.expirationDate}
            Access Token Expiration Time: ${accessTokenInfo.expirationTime} - ${accessTokenInfo.expirationDate}
            """.trimIndent().trim()
        )

        // Unless forced, refresh happens only when the access token has expired; a valid access
        // token returns early whatever the refresh token's state.
        if (!forceRefresh && !accessTokenInfo.isExpired) {
            log(
                message = "The tokens are still valid. There is no need to update anything"
            )
            return
        }

        // A forced refresh is logged at ERROR severity, though it is not a failure.
        if (forceRefresh) log(
            message = "Forcing to refresh tokens",
            severity = DravoriaSdkLogSeverity.ERROR
        )

        // An expired refresh token is only logged; the refresh request is still sent and the
        // server decides the outcome.
        if (refreshTokenInfo.isExpired) {
            log(
                message = "Authentication expired",
                severity = DravoriaSdkLogSeverity.ERROR
            )
        }

        var authentication: DravoriaSdkAuthentication? = null

        try {
            // Reuses the stored base URL, the device id from the current authentication and the
            // trimmed stored API key.
            authentication = refreshTokenUseCase(
                baseUrl = authRepository.baseUrl,
                apiKey = currentApiKey,
                refreshToken = currentAuthentication.refreshToken,
                deviceID = currentAuthentication.id,
                accessTokenTTL = accessTokenTTL,
                refreshTokenTTL = refreshTokenTTL
            )
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            exception.printStackTrace()
            log(
                message = "The server returned an error while attempting to refresh the authentication. Error: $exception",
                severity = DravoriaSdkLogSeverity.ERROR
            )
            // Errors other than unauthorized and cancellation are swallowed, so refresh() returns
            // normally and the existing tokens stay in place.
            when (exception) {
                is DravoriaSdkCommonUnauthorizedRequestException -> {
                    clear()
                    throw exception
                }
                else -> {
                    // Nothing to do.
                }
            }
        }

        // A successful refresh replaces the authentication and device id only; the API key, base
        // URL and settings stay untouched.
        if (authentication != null) {
            authRepository.authentication = authentication
            authRepository.deviceId = authentication.id
            printTokens(authentication)
        } else {
            // On a null result refresh() returns normally and the old tokens remain, so init()
            // goes on to request settings with them.
            log(
                message = "Fail to reach the server",
                severity = DravoriaSdkLogSeverity.WARNING
            )
        }
    }

    /**
     * Returns the trimmed key; a blank key clears the stored state before throwing.
     */
    private fun validateApiKey(): String {
        val currentApiKey: String = this.apiKey
        if (currentApiKey.trim().isEmpty()) {
            clear()
            throwAuthenticationRequiredException()
        }

        return currentApiKey
    }

    /**
     * Any caller that gets a value back is sure to have a stored authentication; otherwise state
     * is cleared and an authentication-required exception is thrown.
     */
    private fun validateAuthentication(): DravoriaSdkAuthentication {
        return this.authentication ?: run {
            clear()
            throwAuthenticationRequiredException()
        }
    }

    /**
     * Resets authentication, settings, API key, base URL, validity stamp and the initialized flag,
     * but deliberately keeps deviceId. A failure partway leaves the fields set before it already
     * cleared.
     */
    override fun clear() {
        log(
            message = "Clear request"
        )
        try {
            authRepository.authentication = null
            authRepository.settings = null
            authRepository.apiKey = ""
            authRepository.baseUrl = ""
            authRepository.lastValidAuthTimestamp = null
            initialized = false
        } catch (exception: Exception) {
            exception.printStackTrace()
            log(
                message = "Error clearing the auth. ${exception.message}",
                severity = DravoriaSdkLogSeverity.ERROR
            )
            throwException()
        }
    }

    /**
     * These helpers return Nothing, so they can end elvis expressions and catch branches that must
     * produce a value of another type.
     */
    override fun throwException(): Nothing = throw DravoriaSdkCommonException("Unknown error")

    override fun throwAuthenticationRequiredException(): Nothing = throw DravoriaSdkCommonAuthenticationRequiredException()

    override fun throwFailReachServerException(): Nothing = throw DravoriaSdkCommonFailReachServerException()

    override fun throwNonInitializedException(): Nothing = throw DravoriaSdkCommonNotInitializedException()

    override fun throwUnauthorizedException(): Nothing = throw DravoriaSdkCommonUnauthorizedRequestException()

    override fun throwUnauthorizedException2(): Nothing = throw DravoriaSdkCommonUnauthorizedRequestException()

    /**
     * Runs after the new tokens are stored, and its own failures are only logged, so a token that
     * cannot be decoded does not undo a successful authentication or refresh.
     */
    private fun printTokens(
        authentication: DravoriaSdkAuthentication
    ) {
        try {
            val refreshTokenInfo: DravoriaJwtInfo = getTokenExpirationUseCase(authentication.refreshToken)
            val accessTokenInfo: DravoriaJwtInfo = getTokenExpirationUseCase(authentication.accessToken)

            log(
                message = """
            Refresh Token Expiration Time: ${refreshTokenInfo.expirationTime} - ${refreshTokenInfo.expirationDate} - Expired: ${refreshTokenInfo.isExpired}
            Access Token Expiration Time: ${accessTokenInfo.expirationTime} - ${accessTokenInfo.expirationDate} - Expired: ${accessTokenInfo.isExpired}
            """.trimIndent().trim()
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
            log(
                message = "Error printing tokens. ${exception.message}",
                severity = DravoriaSdkLogSeverity.ERROR
            )
        }
    }
}
