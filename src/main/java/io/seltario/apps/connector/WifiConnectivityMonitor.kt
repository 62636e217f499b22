package io.seltario.apps.connector

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val LOST_DEBOUNCE_MS = 5000L
private const val TAG = "WifiConnectivityMonitor"

/**
 * Lauscht auf WLAN-Verbindungsaenderungen des Default-Networks via
 * [ConnectivityManager.NetworkCallback] und meldet sie weiter.
 *
 * [onWifiAvailable] wird gefeuert, sobald das Default-Network ueber WLAN verbunden ist
 * (nur beim Uebergang von nicht-WLAN zu WLAN).
 *
 * [onWifiLost] wird gefeuert, sobald im Default-Network kein WLAN-Transport mehr vorhanden
 * ist — nicht sofort, sondern erst nach 5 Sek. ungestoerter Abwesenheit.
 */
class WifiConnectivityMonitor(
    context: Context,
    private val onWifiAvailable: () -> Unit,
    private val onWifiLost: () -> Unit,
) {

    private val appContext = context.applicationContext
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * SupervisorJob keeps the scope usable if one debounce job fails, and Dispatchers.Default runs
     * onWifiLost off the callback thread.
     */
    private val debounceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var pendingLostJob: Job? = null
    @Volatile
    private var registered = false
    @Volatile
    private var lastKnownIsWifi = false

    /**
     * Registriert den Callback. Idempotent — doppelter Aufruf ist ein No-op.
     */
    fun start() {
        if (registered) return
        // This is seeded from the live state so that, when already on WLAN, the first WIFI
        // capabilities event after registering is not reported as a new connection.
        lastKnownIsWifi = isCurrentlyOnWifi()
        connectivityManager.registerDefaultNetworkCallback(callback)
        registered = true
        Log.i(TAG, "Monitor gestartet (Default-Network-Tracking), aktuell WLAN=$lastKnownIsWifi")
    }

    /**
     * Meldet den Callback ab. Idempotent — doppelter Aufruf ist ein No-op.
     */
    fun stop() {
        // This runs before the registered check, so a lost report still waiting out its delay is
        // dropped on every call.
        pendingLostJob?.cancel()
        debounceScope.coroutineContext.cancelChildren()
        if (!registered) return
        // An unregister failure is only logged, and registered is reset regardless.
        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            .onFailure { Log.w(TAG, "unregisterNetworkCallback fehlgeschlagen", it) }
        registered = false
    }

    /**
     * Prueft synchron, ob das aktive Netzwerk gerade WLAN ist.
     */
    fun isCurrentlyOnWifi(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Der WLAN-Zustand wird bei jeder Capability-Aenderung des Default-Networks neu geprueft.
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            val hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            Log.i(TAG, "Default Network Capabilities geaendert: wifi=$hasWifi (network=$network)")
            updateState(hasWifi)
        }

        // With a default-network callback this means there is no default network at all. It is
        // handled like losing WLAN, including the debounce.
        override fun onLost(network: Network) {
            Log.i(TAG, "Default Network komplett verloren (network=$network)")
            updateState(false)
        }
    }

    /**
     * Zentrale State-Machine fuer WLAN-Transitionen: reagiert nur auf echte Flanken
     * ([lastKnownIsWifi] vs. isWifiNow). onWifiAvailable feuert sofort bei false->true,
     * onWifiLost erst nach einem 5-Sek.-Debounce bei true->false.
     */
    private fun updateState(isWifiNow: Boolean) {
        if (isWifiNow) {
            // WLAN verfuegbar -> evtl. laufenden Lost-Debounce sofort abbrechen.
            pendingLostJob?.cancel()
            pendingLostJob = null

            // Nur auf TRANSITION reagieren, nicht auf jedes WIFI-Capability-Event.
            if (!lastKnownIsWifi) {
                lastKnownIsWifi = true
                // This is called synchronously on the thread that delivers the callback.
                onWifiAvailable()
            }
        } else {
            // WLAN nicht mehr verfuegbar -> nur einen Debounce starten, wenn nicht schon
            // einer laeuft.
            if (!lastKnownIsWifi) {
                // War schon nicht auf WLAN — kein neuer Transitionszustand.
                return
            }
            if (pendingLostJob?.isActive == true) {
                // Debounce laeuft bereits -> nicht neu setzen (sonst wuerde jedes Event
                // die 5 Sek. resetten und es feuert nie).
                return
            }
            // For example, if WLAN drops at 0 s and returns at 3 s, the job is cancelled and
            // nothing fires. If it stays away until 5 s, onWifiLost fires once.
            pendingLostJob = debounceScope.launch {
                delay(LOST_DEBOUNCE_MS)
                // 5 Sek. ungestoert weg -> Verlust melden.
                lastKnownIsWifi = false
                Log.i(
                    TAG,
                    "WLAN weiterhin weg nach ${LOST_DEBOUNCE_MS}ms Debounce" +
                            " -> melde onWifiLost()",
                )
                onWifiLost()
            }
        }
    }
}
