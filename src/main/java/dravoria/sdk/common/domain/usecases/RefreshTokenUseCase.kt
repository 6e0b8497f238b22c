/*
 * Declares a suspending, invokable contract that trades a refresh token, API key and device ID for
 * a new nullable authentication.
 */
package dravoria.sdk.common.domain.usecases

import dravoria.sdk.common.model.DravoriaSdkAuthentication

internal interface RefreshTokenUseCase {
    suspend operator fun invoke(
        baseUrl: String,
        apiKey: String,
        refreshToken: String,
        deviceID: String,
        accessTokenTTL: Long? = null,
        refreshTokenTTL: Long? = null,
    ): DravoriaSdkAuthentication?
}
