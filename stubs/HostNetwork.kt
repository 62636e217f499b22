// Stand-in for the device's network stack under Robolectric, the app's host here: it makes Wi-Fi
// the active network, as the platform reports it to ConnectivityManager, and lets a run wait
// while the app's threads and its main looper work.
package io.seltario.apps.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

object HostNetwork {

    /**
     * Connects Wi-Fi with [address]/[prefixLength] and makes it the active network; the registered
     * network callbacks hear of it as the main looper runs.
     */
    fun connectWifi(context: Context, address: String = "127.0.0.1", prefixLength: Int = 24): Network {
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
        )
        cm.addNetwork(network, info)
        cm.setActiveNetworkInfo(info)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        cm.setNetworkCapabilities(network, caps)
        cm.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(address), prefixLength)) })
        shadowOf(Looper.getMainLooper()).idle()
        return network
    }

    /** Runs the main looper until [condition] holds; fails after [seconds]. */
    fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met within $seconds s" }
            Thread.sleep(20)
        }
    }
}
