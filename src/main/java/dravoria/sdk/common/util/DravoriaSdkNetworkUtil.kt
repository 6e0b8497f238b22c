/*
 * Reports the transport of the currently active network as a DravoriaSdkNetworkType. The type
 * property is computed fresh on each read by asking the system ConnectivityManager, reached
 * through the context held by DravoriaSdkContextProvider. Any exception during the lookup yields
 * NONE, so reading the property does not throw an Exception.
 */
package dravoria.sdk.common.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import dravoria.sdk.common.DravoriaSdkContextProvider
import dravoria.sdk.common.model.DravoriaSdkNetworkType

class DravoriaSdkNetworkUtil private constructor() {

    //region Variables

    companion object {
        val instance: DravoriaSdkNetworkUtil = DravoriaSdkNetworkUtil()
    }

    //endregion Variables

    //region Props

    val type: DravoriaSdkNetworkType
        get() {
            try {
                val context = DravoriaSdkContextProvider.instance.context
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val currentNetwork = connectivityManager.activeNetwork
                // When no network is active, activeNetwork is null, and a null or unknown network
                // gives null capabilities, which the else branch reports as NONE.
                val caps = connectivityManager.getNetworkCapabilities(currentNetwork)

                if (caps != null) {
                    // The checks run in this order and the first match wins. For example, a VPN
                    // that also reports a WiFi transport is returned as WIFI, not VPN.
                    return when {
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> DravoriaSdkNetworkType.WIFI
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> DravoriaSdkNetworkType.WIFI_AWARE
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> DravoriaSdkNetworkType.BLUETOOTH
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> DravoriaSdkNetworkType.CELLULAR
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> DravoriaSdkNetworkType.ETHERNET
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_USB) -> DravoriaSdkNetworkType.USB
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> DravoriaSdkNetworkType.VPN
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> DravoriaSdkNetworkType.LOW_PAN
                        else -> DravoriaSdkNetworkType.NONE
                    }
                } else {
                    return DravoriaSdkNetworkType.NONE
                }

            } catch (error: Exception) {
                // A lookup failure, such as a missing network-state permission, is reported the
                // same way as having no network.
                return DravoriaSdkNetworkType.NONE
            }
        }

    //endregion Props
}
