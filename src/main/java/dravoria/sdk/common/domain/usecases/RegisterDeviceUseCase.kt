/*
 * Declares a suspending, invokable contract that registers a device from a payload and its
 * signature, yielding nullable authentication.
 */
package dravoria.sdk.common.domain.usecases

import dravoria.sdk.common.model.DravoriaSdkAuthentication

/**
 * This interface is public, while the settings and refresh contracts are internal.
 */
interface RegisterDeviceUseCase {
    suspend operator fun invoke(
        baseUrl: String,
        apiKey: String,
        payload: String,
        signature: String,
        deviceID: String?,
        accessTokenTTL: Long? = null,
        refreshTokenTTL: Long? = null,
        externalId: String = "",
    ): DravoriaSdkAuthentication?
}
