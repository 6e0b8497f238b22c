/*
 * Internal, message-only counterpart of the public connectivity-required exception, with no type.
 */
package dravoria.sdk.common.exceptions

internal class DravoriaSdkConnectivityRequiredException :
    DravoriaSdkException("Connectivity required")
