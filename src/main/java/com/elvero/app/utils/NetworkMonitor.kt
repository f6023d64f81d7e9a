/*
 * Reports as a Flow whether the device is connected, starting with the current state and then
 * following changes to the default network. The callback is registered only while the flow is
 * collected.
 */
package com.elvero.app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Follows the device's default network through ConnectivityManager.
 */
class NetworkMonitor(context: Context) {
    /**
     * Read by both the callback registration and the connected check.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Emits the current state first, then every change, while it is collected.
     */
    fun isConnected(): Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The arrival of a default network is taken as connected without asking the
                // manager.
                trySend(true)
            }

            override fun onLost(network: Network) {
                // Losing one network can leave another one up, so the state is asked for again
                // instead of sending false.
                trySend(isConnectedNow())
            }
        }
        // Sent before registering, so a collector gets a value even when no callback fires.
        trySend(isConnectedNow())
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Unregisters when the collector cancels, so the callback does not outlive its collector.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    /**
     * Reads the deprecated active-network info for the current state.
     */
    @Suppress("DEPRECATION")
    private fun isConnectedNow(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
