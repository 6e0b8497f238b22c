/*
 * Fixes the message and the UnauthorizedRequest type for rejected requests.
 */
package dravoria.sdk.common.exception

class DravoriaSdkCommonUnauthorizedRequestException : DravoriaSdkCommonException(
    message = "Unauthorized request",
    type = DravoriaSdkCommonExceptionType.UnauthorizedRequest,
)
