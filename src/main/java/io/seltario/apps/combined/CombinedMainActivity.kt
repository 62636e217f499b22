package io.seltario.apps.combined

import android.content.Intent
import android.util.Log
import androidx.lifecycle.lifecycleScope
import io.seltario.apps.android.MainActivity
import io.seltario.apps.connector.BridgeForegroundService
import io.seltario.apps.connector.ConnectorActivity
import io.seltario.apps.connector.SettingsStore
import io.seltario.apps.connector.WifiSubnetHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Tag for Log calls; file-private, so other files keep their own.
 */
private const val TAG = "CombinedMainActivity"

/**
 * Variante der App-Shell, die nach erfolgreichem Verbinden auch den integrierten
 * Connector ([io.seltario.apps.connector]) automatisch startet.
 */
class CombinedMainActivity : MainActivity() {

    /**
     * Zuletzt ermittelte Backend-URL - wird gebraucht, damit
     * [onAuthTokenReceived] (das asynchron nach [onServerConnected] feuern kann)
     * den Connector neu starten kann, ohne auf einen neuen
     * `onServerConnected`-Aufruf warten zu muessen.
     */
    private var lastBackendUrl: String? = null

    /**
     * Signatur der zuletzt an den Dienst uebergebenen Konfiguration. Ein erneuter
     * Start mit identischer Konfiguration bei laufendem Dienst wird uebersprungen.
     */
    private var lastStartedConfigSignature: String? = null

    /**
     * Zeigt im Menue einen direkten Sprung ins Connector-Menue.
     */
    override fun extraMenuActions(): List<Pair<String, () -> Unit>> {
        return listOf(
            "Connector" to {
                startActivity(Intent(this, ConnectorActivity::class.java))
            }
        )
    }

    /**
     * Wird von der Basis-Activity mit der von der UI verwendeten Backend-Adresse
     * aufgerufen. Speichert die Backend-URL, seeded (falls noch keine Liste
     * konfiguriert ist) die Allowlist aus dem aktuellen WLAN-Subnetz und
     * startet/aktualisiert anschliessend den Connector-Hintergrunddienst.
     */
    override fun onServerConnected(scheme: String, host: String, port: Int) {
        val backendUrl = "$scheme://$host:$port"
        // This is set before the coroutine starts, so a token arriving while the settings are
        // still being saved already sees the URL.
        lastBackendUrl = backendUrl

        lifecycleScope.launch {
            SettingsStore(applicationContext).apply {
                saveBackendUrl(backendUrl)

                // Ist noch keine Allowlist konfiguriert, wird das aktuelle
                // WLAN-Subnetz als Vorgabe gespeichert.
                if (allowlistTextFlow.first().isBlank()) {
                    val subnet = WifiSubnetHelper.currentWifiSubnetCidr(applicationContext)
                    if (subnet != null) {
                        saveAllowlistText(subnet)
                    } else {
                        Log.w(
                            TAG,
                            "Konnte kein WLAN-Subnetz ermitteln - Allowlist bleibt leer"
                        )
                    }
                }

                // Inside apply, this refers to the SettingsStore. It also runs when no subnet was
                // found, so the bridge can start with a blank allowlist.
                startOrRestartBridge(this, backendUrl)
            }
        }
    }

    /**
     * Speichert einen aus der WebView empfangenen Auth-Token und startet den
     * Connector neu, sofern bereits eine Backend-URL bekannt ist.
     */
    override fun onAuthTokenReceived(token: String) {
        lifecycleScope.launch {
            val store = SettingsStore(applicationContext)
            store.saveAuthToken(token)
            Log.i(
                TAG,
                "Neuer Auth-Token aus WebView-localStorage empfangen (leer=${token.isBlank()})"
            )

            // The token is already stored, so a later onServerConnected reads it through
            // currentAuthToken.
            val backendUrl = lastBackendUrl
            if (backendUrl == null) {
                Log.d(TAG, "Noch keine Backend-URL bekannt - Token wird nur gespeichert, kein Bridge-Restart")
                return@launch
            }

            startOrRestartBridge(store, backendUrl)
        }
    }

    /**
     * Startet [BridgeForegroundService] per `startForegroundService` mit der
     * uebergebenen [backendUrl] und den gespeicherten Einstellungen. Ist der
     * Connector global deaktiviert, wird nichts gestartet; ist die Konfiguration
     * seit dem letzten Start unveraendert und der Dienst laeuft, ebenfalls nicht.
     */
    private suspend fun startOrRestartBridge(store: SettingsStore, backendUrl: String) {
        if (!store.isConnectorEnabled()) {
            Log.i(TAG, "Connector ist global deaktiviert - kein Auto-Start der Bridge fuer $backendUrl")
            return
        }

        val allowlistText = store.allowlistTextFlow.first()
        val authToken = store.currentAuthToken()
        val bareMode = store.bareModeFlow.first()
        val mdnsEnabled = store.mdnsEnabledFlow.first()
        val ssdpEnabled = store.ssdpEnabledFlow.first()
        val mqttEnabled = store.mqttEnabledFlow.first()
        val mqttHost = store.mqttHostFlow.first()
        val mqttPort = store.mqttPortFlow.first()

        // The auth token is part of the signature, so a new token forces a restart, while the
        // WebView writing the same token again does not.
        val signature = listOf(
            backendUrl,
            authToken,
            allowlistText,
            bareMode,
            mdnsEnabled,
            ssdpEnabled,
            mqttEnabled,
            mqttHost,
            mqttPort
        ).joinToString("|")
        // The start is skipped only when the configuration is unchanged and the service is still
        // running, so a stopped service is started again even with the same settings.
        if (signature == lastStartedConfigSignature && BridgeForegroundService.isRunning) {
            Log.d(
                TAG,
                "startOrRestartBridge: Konfiguration unveraendert seit letztem Aufruf -> kein erneuter Intent (z.B. WebView hat denselben Token nochmal geschrieben)"
            )
            return
        }
        // This is recorded only after the enabled check, so turning the connector off and on again
        // with the same settings still reaches this point.
        lastStartedConfigSignature = signature

        Log.i(
            TAG,
            "Starte Connector automatisch: backendUrl=$backendUrl authTokenSet=${authToken.isNotBlank()} " +
                "allowlist='$allowlistText' bareMode=$bareMode mdns=$mdnsEnabled ssdp=$ssdpEnabled mqtt=$mqttEnabled"
        )
        val serviceIntent = BridgeForegroundService.startIntent(
            applicationContext, backendUrl, allowlistText, authToken, bareMode,
            mdnsEnabled, ssdpEnabled, mqttEnabled, mqttHost, mqttPort
        )
        applicationContext.startForegroundService(serviceIntent)
    }
}
