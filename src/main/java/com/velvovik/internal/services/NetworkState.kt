/*
 * Reports connectivity from the active network that the ConnectivityManager gives on each call,
 * through the deprecated NetworkInfo API. With no manager or no active network, it reports not
 * connected and type 0.
 */
package com.velvovik.internal.services

import android.content.Context
import android.net.ConnectivityManager

/**
 * The device's connection.
 */
class NetworkState(private val context: Context) {
    @Suppress("DEPRECATION")
    private val activeNetwork: android.net.NetworkInfo?
        get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.activeNetworkInfo

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = activeNetwork?.isConnected == true

    /** OpenRTB connection type: 2 wifi, 1 ethernet, 3 cellular, 0 unknown. */
    @Suppress("DEPRECATION")
    fun getConnectionType(): Int = when (activeNetwork?.type) {
        // Types other than these three, such as bluetooth, fall through to 0.
        ConnectivityManager.TYPE_WIFI -> 2
        ConnectivityManager.TYPE_ETHERNET -> 1
        ConnectivityManager.TYPE_MOBILE -> 3
        else -> 0
    }
}
