/*
 * Fixes the message and the NotInitialized type for use before setup.
 */
package dravoria.sdk.common.exception

class DravoriaSdkCommonNotInitializedException : DravoriaSdkCommonException(
    message = "Dravoria Sdk not initialized",
    type = DravoriaSdkCommonExceptionType.NotInitialized,
)
