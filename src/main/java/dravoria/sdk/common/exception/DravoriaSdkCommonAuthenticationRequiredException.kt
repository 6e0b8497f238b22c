/*
 * Fixes the message and the AuthenticationRequired type for callers that need authentication.
 */
package dravoria.sdk.common.exception

class DravoriaSdkCommonAuthenticationRequiredException : DravoriaSdkCommonException(
    message = "Authentication required",
    type = DravoriaSdkCommonExceptionType.AuthenticationRequired,
)
