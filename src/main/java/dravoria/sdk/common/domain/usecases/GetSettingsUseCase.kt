/*
 * Declares one suspending, invokable contract that takes a base URL, device ID and access token
 * and yields nullable settings.
 */
package dravoria.sdk.common.domain.usecases

import dravoria.sdk.common.model.DravoriaSdkSettings

internal interface GetSettingsUseCase {
    suspend operator fun invoke(
        baseUrl: String,
        deviceID: String,
        accessToken: String,
    ): DravoriaSdkSettings?
}
