package io.seltario.apps.connector

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.net.Inet4Address

private const val TAG = "WifiSubnetHelper"

/**
 * Ermittelt das aktuelle WLAN-Subnetz in CIDR-Notation (`192.168.2.0/24`).
 *
 * Liefert `null`, wenn gerade kein WLAN-Netzwerk aktiv ist, kein IPv4-Link bereitsteht
 * oder beim Ermitteln ein Fehler auftritt.
 */
object WifiSubnetHelper {

    fun currentWifiSubnetCidr(context: Context): String? {
        return try {
            // The as? cast makes a service of another type yield null rather than throw.
            val cm = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: run {
                    Log.w(TAG, "ConnectivityManager nicht verfuegbar")
                    return null
                }

            // Alle bekannten Netzwerke auflisten und anhand der Capabilities filtern:
            // WLAN-Transport und `NET_CAPABILITY_INTERNET`, damit WLAN-Links ohne
            // Internet-Zugang nicht als das eigentliche WLAN gewertet werden.
            val wifiNetwork = cm.allNetworks.firstOrNull { network ->
                val caps = cm.getNetworkCapabilities(network)
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } ?: run {
                Log.i(
                    TAG,
                    "Kein aktives WLAN-Network gefunden (${cm.allNetworks.size} Networks insgesamt)",
                )
                return null
            }

            // Ein `Network` kann mehrere `LinkAddress`-Eintraege haben (z.B. IPv6) —
            // daher explizit nach einer IPv4-Adresse filtern.
            val linkProps = cm.getLinkProperties(wifiNetwork)
            val linkAddr = linkProps?.linkAddresses?.firstOrNull { la ->
                la.address is Inet4Address
            } ?: run {
                Log.i(TAG, "WLAN-Network gefunden, aber keine IPv4-LinkAddress darin")
                return null
            }
            val prefix = linkAddr.prefixLength
            // This is always four bytes, since only an Inet4Address passes the filter above.
            val ipBytes = linkAddr.address.address

            // Netzwerkadresse: Host-Bits der IP auf 0 setzen.
            val netBytes = networkAddressBytes(ipBytes, prefix)

            // The and 0xFF undoes Kotlin's signed Byte, so -64 becomes 192.
            val cidr = netBytes.joinToString(".") { (it.toInt() and 0xFF).toString() } + "/$prefix"
            Log.i(TAG, "WLAN-Subnetz ermittelt: $cidr (Host-IP war ${linkAddr.address.hostAddress})")

            cidr
        } catch (e: Exception) {
            Log.w(TAG, "Fehler beim Ermitteln des WLAN-Subnetzes", e)
            null
        }
    }

    private fun networkAddressBytes(ipBytes: ByteArray, prefixLen: Int): ByteArray {
        // ipBytes aus InetAddress.getAddress() ist in Big-Endian-Darstellung (a.b.c.d).
        val out = ByteArray(4)
        val byteCount = prefixLen / 8
        val bitRemainder = prefixLen % 8
        for (i in 0..3) {
            val b: Byte = when {
                i < byteCount -> ipBytes[i] // volles Byte behalten
                i == byteCount && bitRemainder > 0 -> {
                    // anteiliges Byte: nur die ersten `bitRemainder` Bits behalten.
                    val mask = (0xFF shl (8 - bitRemainder)) and 0xFF
                    (ipBytes[i].toInt() and mask).toByte()
                }
                else -> 0 // Host-Teil: alle Bits zeroed (Netzwerkadresse)
            }
            out[i] = b
        }
        return out
    }
}
