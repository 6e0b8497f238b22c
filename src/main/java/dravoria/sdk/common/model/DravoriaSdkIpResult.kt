/*
 * Pairs an origin with an epoch-millisecond time that defaults to the moment of construction.
 */
package dravoria.sdk.common.model

import kotlinx.datetime.Clock

data class DravoriaSdkIpResult (
    val origin: String,
    val epoch: Long = Clock.System.now().toEpochMilliseconds()
)
