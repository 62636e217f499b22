package io.seltario.apps.connector

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

private const val FWD_TAG = "Forwarder"

/**
 * Returns the first [Network] with Wi-Fi transport, or null if there is none.
 */
internal fun currentWifiNetwork(context: Context): Network? {
    val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return null
    @Suppress("DEPRECATION")
    return cm.allNetworks.firstOrNull { net ->
        cm.getNetworkCapabilities(net)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }
}

/**
 * Derives the WebSocket base from the HTTP app URL.
 * "http://192.168.64.20:3011" → "ws://192.168.64.20:3011"
 * "https://example.com"        → "wss://example.com"
 */
internal fun wsBase(url: String): String {
    val clean = url.trim().trimEnd('/')
    // Any other scheme, or none at all, comes back unchanged apart from that trimming.
    return when {
        clean.startsWith("http://")  -> "ws://"  + clean.removePrefix("http://")
        clean.startsWith("https://") -> "wss://" + clean.removePrefix("https://")
        else -> clean
    }
}
