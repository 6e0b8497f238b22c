/*
 * Fixes the message and the FailReachServer type when the server is unreachable.
 */
package dravoria.sdk.common.exception

class DravoriaSdkCommonFailReachServerException : DravoriaSdkCommonException(
    message = "Fail to reach the server",
    type = DravoriaSdkCommonExceptionType.FailReachServer,
)
