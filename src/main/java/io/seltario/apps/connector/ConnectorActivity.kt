/*
 * Shows the connector's settings, the state of BridgeForegroundService and its log on one
 * scrolling Compose screen. Saved settings come from SettingsStore flows, and each edit is written
 * back in a coroutine. Status and log come from flows on the service's companion object. Start
 * packs the settings shown on screen, plus the stored auth token, into the service's start intent;
 * Stop, and switching the connector off, send the service its stop action. The log can be cleared
 * or exported to a text document the user chooses.
 */
package io.seltario.apps.connector

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Einstellungen, Status und Log des Connectors.
 */
class ConnectorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store gets the application context, and this single instance is passed down to every
        // setting on the screen.
        val store = SettingsStore(applicationContext)
        setContent { MaterialTheme { ConnectorScreen(store) } }
    }
}

/**
 * Delivers the stop as an action through startService rather than stopService, so the request
 * reaches the service's command handling instead of stopping it from outside.
 */
private fun stopBridge(context: Context) {
    context.startService(
        Intent(context, BridgeForegroundService::class.java).setAction(BridgeForegroundService.ACTION_STOP)
    )
}

@Composable
private fun ConnectorScreen(store: SettingsStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until each flow emits, these initial values apply, e.g. the connector counts as enabled and
    // the MQTT port reads 1883.
    val connectorEnabled by store.connectorEnabledFlow.collectAsState(initial = true)
    val backendUrl by store.backendUrlFlow.collectAsState(initial = "")
    val allowlistText by store.allowlistTextFlow.collectAsState(initial = "")
    val bareMode by store.bareModeFlow.collectAsState(initial = false)
    val mdnsEnabled by store.mdnsEnabledFlow.collectAsState(initial = true)
    val ssdpEnabled by store.ssdpEnabledFlow.collectAsState(initial = true)
    val mqttEnabled by store.mqttEnabledFlow.collectAsState(initial = false)
    val mqttHost by store.mqttHostFlow.collectAsState(initial = "")
    val mqttPort by store.mqttPortFlow.collectAsState(initial = 1883)
    val activeConnections by BridgeForegroundService.activeConnectionsFlow.collectAsState()
    val wifiConnected by BridgeForegroundService.wifiConnectedFlow.collectAsState()
    val backendConnected by BridgeForegroundService.backendConnectedFlow.collectAsState()
    // Kept as a State instead of being delegated, so the export callback hands exportLog the State
    // object rather than the list as it was when the launcher was created.
    val logEntries = BridgeForegroundService.logEntriesFlow.collectAsState()
    // The system file picker suggests the name given to launch(); a cancelled picker yields a null
    // URI, and nothing is written.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) scope.launch { exportLog(context, uri, logEntries) }
    }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Status", style = MaterialTheme.typography.titleMedium)
        Text("Bridge: " + if (BridgeForegroundService.isRunning) "laeuft" else "gestoppt")
        Text("WLAN: " + if (wifiConnected) "verbunden" else "getrennt")
        Text("Backend: " + if (backendConnected) "verbunden" else "getrennt")
        Text("Aktive Verbindungen: $activeConnections")
        Text("Backend-URL: " + backendUrl.ifBlank { "-" })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Start can only be clicked while the connector is enabled. The click runs in a
            // coroutine because reading the auth token suspends; the intent carries the values
            // from this composition, not a fresh read from the store.
            Button(enabled = connectorEnabled, onClick = {
                scope.launch {
                    context.startForegroundService(
                        BridgeForegroundService.startIntent(
                            context, backendUrl, allowlistText, store.currentAuthToken(), bareMode,
                            mdnsEnabled, ssdpEnabled, mqttEnabled, mqttHost, mqttPort
                        )
                    )
                }
            }) { Text("Start") }
            // Stop stays enabled even when the connector is switched off.
            Button(onClick = { stopBridge(context) }) { Text("Stop") }
        }
        Text("Einstellungen", style = MaterialTheme.typography.titleMedium)
        SwitchRow("Connector aktiv", connectorEnabled) {
            scope.launch {
                store.saveConnectorEnabled(it)
                // Switching off saves first and then stops a running bridge; switching on only
                // saves and does not start anything.
                if (!it) stopBridge(context)
            }
        }
        // Each keystroke is saved; the allowlist text is stored as typed, without parsing.
        SettingField("Allowlist (ein Host, eine Adresse oder ein CIDR-Bereich pro Zeile, # fuer Kommentare)", allowlistText, singleLine = false) {
            scope.launch { store.saveAllowlistText(it) }
        }
        SwitchRow("Bare-Modus (ohne Allowlist)", bareMode) { scope.launch { store.saveBareMode(it) } }
        SwitchRow("mDNS", mdnsEnabled) { scope.launch { store.saveMdnsEnabled(it) } }
        SwitchRow("SSDP", ssdpEnabled) { scope.launch { setSsdpEnabled(store, it) } }
        SwitchRow("MQTT", mqttEnabled) { scope.launch { setMqttEnabled(store, it) } }
        SettingField("MQTT-Host", mqttHost) { scope.launch { setMqttHost(store, it) } }
        // Text that is not an Int, e.g. "" or "18x", is not saved, yet the field keeps showing it;
        // "8883" is saved as 8883.
        SettingField("MQTT-Port", mqttPort.toString(), keyboardType = KeyboardType.Number) { text ->
            // Nur Zahlen werden gespeichert.
            text.toIntOrNull()?.let { scope.launch { setMqttPort(store, it) } }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Log", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Clearing and exporting both act on the service's shared log flow, which the list
            // below follows.
            Button(onClick = { BridgeForegroundService.clearLog() }) { Text("Leeren") }
            Button(onClick = { exportLauncher.launch("connector-log.txt") }) { Text("Exportieren") }
        }
        // Every entry becomes its own Text inside the scrolling column, so all entries are
        // composed at once.
        logEntries.value.forEach { entry ->
            Text(formatLogEntry(entry).toString(), fontFamily = FontFamily.Monospace, fontSize = 12.sp)
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles the toggle with the switch role. The Switch itself gets no handler, so
    // a tap is handled once and accessibility sees a single switch.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Textfeld, das den gespeicherten Wert zeigt, bis der Nutzer es bearbeitet; jede Aenderung
 * geht an [onEdit].
 */
@Composable
private fun SettingField(
    label: String,
    stored: String,
    singleLine: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    onEdit: (String) -> Unit,
) {
    var text by remember { mutableStateOf<String?>(null) }
    OutlinedTextField(
        value = text ?: stored,
        onValueChange = {
            text = it
            onEdit(it)
        },
        label = { Text(label) },
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}
