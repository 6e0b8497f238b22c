/*
 * Builds the JWT info from two separate adapter calls on the same token: one gives the expiration
 * time and the other the expired flag.
 */
package dravoria.sdk.common.usecases.auth

import dravoria.sdk.common.adapter.jwt.JwtAdapter
import dravoria.sdk.common.model.DravoriaJwtInfo

class GetTokenExpirationUseCaseImpl(
    private val jwtAdapter: JwtAdapter
) : GetTokenExpirationUseCase {

    override operator fun invoke(token: String) = DravoriaJwtInfo(
        expirationTime = jwtAdapter.getExpiredTime(token),
        isExpired = jwtAdapter.isExpired(token)
    )
}
