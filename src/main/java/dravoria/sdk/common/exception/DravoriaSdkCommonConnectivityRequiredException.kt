/*
 * Fixes the message and the ConnectivityRequired type for a missing connection.
 */
package dravoria.sdk.common.exception

class DravoriaSdkCommonConnectivityRequiredException : DravoriaSdkCommonException(
    message = "Connectivity required",
    type = DravoriaSdkCommonExceptionType.ConnectivityRequired,
)
