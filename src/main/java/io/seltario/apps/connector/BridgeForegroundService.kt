/*
 * Runs the connector bridge as an Android foreground service. It builds a ConnectorRuntime from
 * settings carried in a start intent and ties it to Wi-Fi availability. onStartCommand turns
 * ACTION_START extras into a BridgeConfig and then does one of three things: it skips an unchanged
 * restart, it waits when there is no Wi-Fi, or it hands the config to applyConfig. ACTION_STOP
 * tears everything down. The Wi-Fi monitor created in onCreate calls handleWifiLost and
 * handleWifiAvailable, which shut the runtime down and later rerun applyConfig with
 * lastAppliedConfig. Status reaches the UI through companion StateFlows and a single ongoing
 * notification.
 */
package io.seltario.apps.connector

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BridgeForegroundService : Service() {
    /**
     * Current runtime, null while stopped or paused; each path that drops or replaces it calls
     * shutdown on the old one first.
     */
    private var runtime: ConnectorRuntime? = null
    /**
     * Config that was last started or queued; it is kept while paused so handleWifiAvailable can
     * restart with it, and cleared on ACTION_STOP and onDestroy.
     */
    private var lastAppliedConfig: BridgeConfig? = null
    /**
     * Set only when the bridge is paused or held back for lack of Wi-Fi; handleWifiAvailable
     * restarts only when this is true, so a manual stop stays stopped when Wi-Fi returns.
     */
    private var pausedDueToNoWifi: Boolean = false
    /**
     * Assigned in onCreate, which the service lifecycle runs before onStartCommand and onDestroy
     * use it.
     */
    private lateinit var wifiMonitor: WifiConnectivityMonitor

    /**
     * Snapshot of the start settings; data-class equality over all nine fields is how
     * onStartCommand detects an unchanged restart, and a null mqttHost or mqttPort means no
     * override.
     */
    private data class BridgeConfig(
        val backendUrl: String,
        val authToken: String,
        val allowlistText: String,
        val bareMode: Boolean,
        val mdnsEnabled: Boolean,
        val ssdpEnabled: Boolean,
        val mqttEnabled: Boolean,
        val mqttHost: String?,
        val mqttPort: Int?,
    )

    data class LogEntry(val timeMillis: Long, val message: String)

    companion object {
        /**
         * Any other action reaching onStartCommand only logs a warning.
         */
        const val ACTION_START = "io.seltario.apps.connector.action.START"
        const val ACTION_STOP = "io.seltario.apps.connector.action.STOP"
        /**
         * Keys read back in onStartCommand; a missing boolean extra defaults to true for mDNS,
         * SSDP and MQTT, and to false for bare mode.
         */
        const val EXTRA_BACKEND_URL = "backend_url"
        const val EXTRA_ALLOWLIST_TEXT = "allowlist_text"
        const val EXTRA_AUTH_TOKEN = "auth_token"
        const val EXTRA_BARE_MODE = "bare_mode"
        const val EXTRA_MDNS_ENABLED = "mdns_enabled"
        const val EXTRA_SSDP_ENABLED = "ssdp_enabled"
        const val EXTRA_MQTT_ENABLED = "mqtt_enabled"
        const val EXTRA_MQTT_HOST = "mqtt_host"
        const val EXTRA_MQTT_PORT = "mqtt_port"

        private const val NOTIFICATION_CHANNEL_ID = "connector_bridge_channel"
        /**
         * The same id is used by startForeground and updateNotification, so status changes replace
         * the one ongoing notification.
         */
        private const val NOTIFICATION_ID = 1001
        private const val MAX_LOG_ENTRIES = 300
        private const val TAG = "BridgeService"

        /** Spiegelt, ob der Dienst (lokal in diesem Prozess) gerade laeuft. */
        @Volatile
        var isRunning: Boolean = false
            private set

        /** Anzahl aktuell aktiver Verbindungen, gemeldet vom ConnectorRuntime. */
        private val _activeConnections = MutableStateFlow(0)
        val activeConnectionsFlow: StateFlow<Int> = _activeConnections.asStateFlow()

        /** true = mindestens ein WLAN-Netzwerk ist aktuell verbunden. */
        private val _wifiConnected = MutableStateFlow(false)
        val wifiConnectedFlow: StateFlow<Boolean> = _wifiConnected.asStateFlow()

        /**
         * true = die Verbindung zum Backend besteht.
         * Wird vom ConnectorRuntime gemeldet und beim Dienst-Stopp bzw.
         * WLAN-Verlust zurueckgesetzt.
         */
        private val _backendConnected = MutableStateFlow(false)
        val backendConnectedFlow: StateFlow<Boolean> = _backendConnected.asStateFlow()

        /** Aktuelle Log-Liste (max. MAX_LOG_ENTRIES Eintraege) fuer die UI. */
        private val _logEntries = MutableStateFlow<List<LogEntry>>(emptyList())
        val logEntriesFlow: StateFlow<List<LogEntry>> = _logEntries.asStateFlow()

        /**
         * Builds a new list rather than mutating, which is what makes the StateFlow emit; with 300
         * entries stored, appending gives 301 and takeLast drops the oldest, back to 300.
         */
        private fun appendLog(message: String) {
            val entry = LogEntry(System.currentTimeMillis(), message)
            _logEntries.value = (_logEntries.value + entry).takeLast(MAX_LOG_ENTRIES)
        }

        /**
         * Only empties the UI log; the running bridge is unaffected.
         */
        fun clearLog() {
            _logEntries.value = emptyList()
        }

        /**
         * Start-Intent mit den gegebenen Einstellungen; CombinedMainActivity und
         * ConnectorActivity starten den Dienst beide damit.
         */
        fun startIntent(
            context: Context,
            backendUrl: String,
            allowlistText: String,
            authToken: String,
            bareMode: Boolean,
            mdnsEnabled: Boolean,
            ssdpEnabled: Boolean,
            mqttEnabled: Boolean,
            mqttHost: String,
            mqttPort: Int,
        ): Intent = Intent(context, BridgeForegroundService::class.java).apply {
            // Only builds the intent, and the caller must start it; a port of 0 or less is later
            // read as no override.
            action = ACTION_START
            putExtra(EXTRA_BACKEND_URL, backendUrl)
            putExtra(EXTRA_ALLOWLIST_TEXT, allowlistText)
            putExtra(EXTRA_BARE_MODE, bareMode)
            putExtra(EXTRA_MDNS_ENABLED, mdnsEnabled)
            putExtra(EXTRA_SSDP_ENABLED, ssdpEnabled)
            putExtra(EXTRA_MQTT_ENABLED, mqttEnabled)
            putExtra(EXTRA_MQTT_HOST, mqttHost)
            putExtra(EXTRA_MQTT_PORT, mqttPort)
            putExtra(EXTRA_AUTH_TOKEN, authToken)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before any notification is built for it.
        createNotificationChannel()
        // Ueberwacht die WLAN-Verfuegbarkeit; die Bridge wird bei Verlust
        // pausiert und bei Wiederkehr neu gestartet.
        wifiMonitor = WifiConnectivityMonitor(
            context = applicationContext,
            onWifiAvailable = { handleWifiAvailable() },
            onWifiLost = { handleWifiLost() },
        )
        // Started before the current state is read, so a change right after the read still arrives
        // through a callback.
        wifiMonitor.start()
        // Initialen WLAN-Zustand direkt erfassen, bevor der erste Netzwerk-Callback feuert.
        _wifiConnected.value = wifiMonitor.isCurrentlyOnWifi()
    }

    /**
     * Always marks Wi-Fi as connected, but restarts only a bridge paused for lack of Wi-Fi that
     * still has a config; applyConfig then brings the notification back to the connecting state.
     */
    private fun handleWifiAvailable() {
        _wifiConnected.value = true
        val config = lastAppliedConfig
        if (pausedDueToNoWifi && config != null) {
            Log.i(TAG, "WLAN wieder da -> Bridge wird mit letzter Konfiguration neu gestartet")
            appendLog("WLAN wieder verbunden - Bridge wird neu gestartet")
            applyConfig(config)
        }
    }

    /**
     * Clears the Wi-Fi and backend flags even when not running, so the UI is correct;
     * lastAppliedConfig is kept for the later restart.
     */
    private fun handleWifiLost() {
        _wifiConnected.value = false
        // Ohne WLAN gilt auch die Backend-Verbindung als getrennt.
        _backendConnected.value = false
        // isRunning is already false when paused or stopped, so a repeated loss does not shut down
        // or log twice.
        if (!isRunning) return
        Log.w(TAG, "WLAN verloren -> Bridge wird pausiert (laeuft nur ueber WLAN)")
        appendLog("WLAN verloren - Bridge pausiert")
        runtime?.shutdown()
        runtime = null
        isRunning = false
        pausedDueToNoWifi = true
        _activeConnections.value = 0
        updateNotification("Pausiert (kein WLAN)")
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service with a null
     * intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand action=${intent?.action}")
        when (intent?.action) {
            ACTION_START -> {
                val backendUrl = intent.getStringExtra(EXTRA_BACKEND_URL).orEmpty()
                val allowlistText = intent.getStringExtra(EXTRA_ALLOWLIST_TEXT).orEmpty()
                val authToken = intent.getStringExtra(EXTRA_AUTH_TOKEN).orEmpty()
                val bareMode = intent.getBooleanExtra(EXTRA_BARE_MODE, false)
                val mdnsEnabled = intent.getBooleanExtra(EXTRA_MDNS_ENABLED, true)
                val ssdpEnabled = intent.getBooleanExtra(EXTRA_SSDP_ENABLED, true)
                val mqttEnabled = intent.getBooleanExtra(EXTRA_MQTT_ENABLED, true)
                val mqttHost = intent.getStringExtra(EXTRA_MQTT_HOST)
                // A missing or non-positive port becomes null, e.g. 0 gives null and 1884 stays
                // 1884.
                val mqttPort = intent.getIntExtra(EXTRA_MQTT_PORT, 0).let { if (it > 0) it else null }
                // Positional arguments follow BridgeConfig's field order, where authToken comes
                // before allowlistText.
                val newConfig = BridgeConfig(backendUrl, authToken, allowlistText, bareMode, mdnsEnabled, ssdpEnabled, mqttEnabled, mqttHost, mqttPort)
                // Unveraenderte Konfiguration + Bridge laeuft bereits: nichts tun.
                if (isRunning && runtime != null && newConfig == lastAppliedConfig) {
                    Log.i(TAG, "ACTION_START: Konfiguration unveraendert und Bridge laeuft bereits -> kein Neustart (z.B. weil die App einfach nur erneut geoeffnet wurde)")
                    return START_NOT_STICKY
                }
                // Without Wi-Fi, the service still enters the foreground with a paused status and
                // stores the config, so handleWifiAvailable can start the bridge once a network
                // appears.
                if (!wifiMonitor.isCurrentlyOnWifi()) {
                    Log.w(TAG, "ACTION_START: kein WLAN verbunden -> Bridge startet erst, sobald WLAN verfuegbar ist")
                    appendLog("Kein WLAN - warte, bevor die Bridge startet")
                    startForeground(NOTIFICATION_ID, buildNotification("Pausiert (kein WLAN)"))
                    runtime?.shutdown()
                    runtime = null
                    isRunning = false
                    pausedDueToNoWifi = true
                    lastAppliedConfig = newConfig
                    _activeConnections.value = 0
                    _backendConnected.value = false
                    return START_NOT_STICKY
                }
                startForeground(NOTIFICATION_ID, buildNotification("Verbinde..."))
                applyConfig(newConfig)
            }
            // Clearing lastAppliedConfig and pausedDueToNoWifi stops a later Wi-Fi return from
            // restarting the bridge; stopSelf then leads to onDestroy.
            ACTION_STOP -> {
                Log.i(TAG, "ACTION_STOP")
                appendLog("Bridge gestoppt (manuell)")
                runtime?.shutdown()
                runtime = null
                lastAppliedConfig = null
                pausedDueToNoWifi = false
                isRunning = false
                _activeConnections.value = 0
                _backendConnected.value = false
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            else -> Log.w(TAG, "Unbekannte oder fehlende Action im Intent: ${intent?.action}")
        }
        return START_NOT_STICKY
    }

    /**
     * Parses the allowlist through SettingsStore and passes the parsed entries both wrapped in an
     * AllowlistChecker and as a raw list. The runtime callbacks feed the notification, the log and
     * the companion flows.
     */
    private fun applyConfig(config: BridgeConfig) {
        val allowlist = SettingsStore(applicationContext).parseAllowlistEntries(config.allowlistText)
        Log.i(TAG, "Starte Bridge: backendUrl='${config.backendUrl}' allowlistEntries=${allowlist.size} bareMode=${config.bareMode}")
        appendLog("Starte Bridge (${allowlist.size} Allowlist-Eintraege)")
        // These checks only log warnings; the bridge starts in either case.
        if (allowlist.isEmpty() && !config.bareMode) {
            Log.w(TAG, "Allowlist ist leer -> ConnectorRuntime wird JEDE Verbindung ablehnen!")
        }
        if (config.bareMode) {
            Log.w(TAG, "Bare option aktiv -> Allowlist-Pruefung wird komplett uebersprungen!")
        }
        // Needed here too, because handleWifiAvailable calls applyConfig while the notification
        // still shows the paused status.
        startForeground(NOTIFICATION_ID, buildNotification("Verbinde..."))
        // Keeps at most one runtime from this service active when a changed config replaces a
        // running one.
        runtime?.shutdown()
        runtime = ConnectorRuntime(
            context = applicationContext,
            backendUrl = config.backendUrl,
            authToken = config.authToken,
            allowlist = AllowlistChecker(allowlist),
            whitelistEntries = allowlist,
            bareMode = config.bareMode,
            mdnsEnabled = config.mdnsEnabled,
            ssdpEnabled = config.ssdpEnabled,
            mqttEnabled = config.mqttEnabled,
            mqttHostOverride = config.mqttHost,
            mqttPortOverride = config.mqttPort,
            onLog = { msg ->
                updateNotification(msg)
                appendLog(msg)
            },
            onConnectionsChanged = { count ->
                _activeConnections.value = count
            },
            onBackendConnectionChanged = { connected ->
                _backendConnected.value = connected
            },
        ).also { it.start() }
        // Recorded after start(), so onStartCommand's equality check and Wi-Fi restarts compare
        // against the config that is actually running.
        lastAppliedConfig = config
        pausedDueToNoWifi = false
        isRunning = true
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        // Stopping the monitor first keeps Wi-Fi callbacks from restarting a runtime after
        // destruction.
        wifiMonitor.stop()
        runtime?.shutdown()
        runtime = null
        lastAppliedConfig = null
        pausedDueToNoWifi = false
        isRunning = false
        _activeConnections.value = 0
        _backendConnected.value = false
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on each onCreate; creating a channel whose id already exists leaves that channel in
     * place.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Connector Bridge",
            NotificationManager.IMPORTANCE_LOW,
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * Marked ongoing so the user cannot swipe the bridge status away.
     */
    private fun buildNotification(status: String): Notification =
        NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Connector Light")
            .setContentText(status)
            .setSmallIcon(R.drawable.ic_notification_connector)
            .setOngoing(true)
            .build()

    /**
     * Reposting under NOTIFICATION_ID replaces the text of the foreground notification in place.
     */
    private fun updateNotification(status: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, buildNotification(status))
    }
}
