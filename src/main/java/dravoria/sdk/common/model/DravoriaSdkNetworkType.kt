/*
 * Network connection kinds as plain constants; NONE is declared first, with ordinal zero.
 */
package dravoria.sdk.common.model

enum class DravoriaSdkNetworkType {

    NONE,

    WIFI,

    WIFI_AWARE,

    BLUETOOTH,

    CELLULAR,

    ETHERNET,

    USB,

    VPN,

    LOW_PAN

}
