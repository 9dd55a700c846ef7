/*
 * Reports the device's current network state by querying the system ConnectivityManager through
 * the SDK application context on every call, with no state kept between calls. On Android 6 and
 * above both methods inspect the active Network's capabilities. Below that they fall back to the
 * deprecated NetworkInfo API. isNetworkConnected answers reachability, getConnectivityType sorts
 * the transport into ConnectivityType, and getNetworkName turns that result into a display string.
 */
package com.ixtefen.sdk.android.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.wordCase

/**
 * @suppress
 * Internal only. Provides helper methods to retrieve informations about network connection.
 */
object NetworkUtils {
    private fun getConnectivityManager(context: Context): ConnectivityManager {
        return context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * On the newer path a network counts only if it has both the INTERNET and VALIDATED
     * capabilities, so a network the system has not yet validated reports false. A null active
     * network or null capabilities also gives false through the == true comparison.
     */
    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        val connectivityManager = getConnectivityManager(MSDK.application)

        return when {
            BuildEnv.Version.isAndroid6orAbove() -> {
                connectivityManager.activeNetwork?.let { network ->
                    connectivityManager.getNetworkCapabilities(network)?.let { capabilities ->
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    }
                } == true
            }
            else -> {
                // When there is no active network info, the null-safe call plus == true yields
                // false.
                connectivityManager.activeNetworkInfo?.isConnected == true
            }
        }
    }

    /**
     * Transports are tested in a fixed order, so a network that reports both Wi-Fi and cellular is
     * classified as WIFI.
     */
    @Suppress("DEPRECATION")
    fun getConnectivityType(): ConnectivityType {
        val connectivityManager = getConnectivityManager(MSDK.application)

        when {
            BuildEnv.Version.isAndroid6orAbove() -> {
                when (val network = connectivityManager.activeNetwork) {
                    null -> return ConnectivityType.NONE
                    else -> {
                        // If the capabilities are null, the let block is skipped and control falls
                        // through to the final NONE return.
                        connectivityManager.getNetworkCapabilities(network)?.let { capabilities ->
                            return when {
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                                    ConnectivityType.WIFI
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                                    ConnectivityType.CELLULAR
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                                    ConnectivityType.ETHERNET
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ->
                                    ConnectivityType.BLUETOOTH
                                else ->  ConnectivityType.NONE
                            }
                        }
                    }
                }
            }
            else -> {
                connectivityManager.activeNetworkInfo?.let { networkInfo ->
                    return when {
                        // A known type is ignored while the network is not connected.
                        networkInfo.isConnected.not() ->
                            ConnectivityType.NONE
                        else ->
                            when (networkInfo.type) {
                                ConnectivityManager.TYPE_WIFI ->
                                    ConnectivityType.WIFI
                                ConnectivityManager.TYPE_MOBILE ->
                                    ConnectivityType.CELLULAR
                                ConnectivityManager.TYPE_ETHERNET ->
                                    ConnectivityType.ETHERNET
                                ConnectivityManager.TYPE_BLUETOOTH ->
                                    ConnectivityType.BLUETOOTH
                                else ->
                                    ConnectivityType.NONE
                            }
                    }
                }
            }
        }
        // Reached only when the capabilities or the active network info were null.
        return ConnectivityType.NONE
    }

    fun getNetworkName(): String {
        // The result follows the constant chosen by getConnectivityType, including NONE when
        // offline.
        return getConnectivityType().name.wordCase()
    }

    /**
     * NONE covers a missing active network, a disconnected network and any unmatched transport or
     * type.
     */
    enum class ConnectivityType {
        NONE,
        WIFI,
        CELLULAR,
        ETHERNET,
        BLUETOOTH
    }
}
