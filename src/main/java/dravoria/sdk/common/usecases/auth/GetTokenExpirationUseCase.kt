/*
 * Maps a token string to its JWT expiration info, synchronously.
 */
package dravoria.sdk.common.usecases.auth

import dravoria.sdk.common.model.DravoriaJwtInfo

interface GetTokenExpirationUseCase {
    operator fun invoke(token: String): DravoriaJwtInfo
}
