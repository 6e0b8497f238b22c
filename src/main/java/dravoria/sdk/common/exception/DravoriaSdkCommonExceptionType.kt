/*
 * Lists the categories DravoriaSdkCommonException carries, letting callers branch on type, not
 * class.
 */
package dravoria.sdk.common.exception

enum class DravoriaSdkCommonExceptionType {
    Generic,
    AuthenticationRequired,
    ConnectivityRequired,
    FailReachServer,
    NotInitialized,
    UnauthorizedRequest,
}
