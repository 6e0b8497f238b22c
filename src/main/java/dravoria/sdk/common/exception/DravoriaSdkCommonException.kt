/*
 * Base public exception carrying a message plus a category callers can branch on.
 */
package dravoria.sdk.common.exception

open class DravoriaSdkCommonException(
    override val message: String,
    val type: DravoriaSdkCommonExceptionType = DravoriaSdkCommonExceptionType.Generic,
) : Exception(message)
