/*
 * Persists the connector settings in one Preferences DataStore and exposes each setting as a Flow.
 * Each flow substitutes a default when its key was never written. Writers call the matching save
 * function, which edits that single key, so collectors see the new value afterwards.
 * currentAuthToken and isConnectorEnabled take a one-off snapshot with first.
 * parseAllowlistEntries splits the stored allowlist text into trimmed entries, skipping blank and
 * '#' lines.
 */
package io.seltario.apps.connector

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// DataStore fuer die Connector-Einstellungen.
val Context.settingsDataStore by preferencesDataStore(name = "connector_settings")

/**
 * DataStore-backed store for the connector settings.
 */
class SettingsStore(private val context: Context) {

    // Values are stored under these string names. Renaming one leaves previously saved values
    // under the old name, and the flow falls back to its default.
    private object Keys {
        val BACKEND_URL = stringPreferencesKey("backend_url")
        val ALLOWLIST_TEXT = stringPreferencesKey("allowlist_text")
        val AUTH_TOKEN = stringPreferencesKey("auth_token")
        val BARE_MODE_ENABLED = booleanPreferencesKey("bare_mode_enabled")
        val CONNECTOR_ENABLED = booleanPreferencesKey("connector_enabled")
        val MDNS_ENABLED = booleanPreferencesKey("mdns_enabled")
        val SSDP_ENABLED = booleanPreferencesKey("ssdp_enabled")
        val MQTT_ENABLED = booleanPreferencesKey("mqtt_enabled")
        val MQTT_HOST = stringPreferencesKey("mqtt_host")
        val MQTT_PORT = intPreferencesKey("mqtt_port")
    }

    // A missing URL reads as an empty string rather than null, so callers must treat empty as
    // unset.
    val backendUrlFlow: Flow<String> = context.settingsDataStore.data.map { prefs ->
        prefs[Keys.BACKEND_URL].orEmpty()
    }

    val allowlistTextFlow: Flow<String> = context.settingsDataStore.data.map { prefs ->
        prefs[Keys.ALLOWLIST_TEXT].orEmpty()
    }

    // An unset token likewise reads as empty, and that empty value is what currentAuthToken
    // returns.
    val authTokenFlow: Flow<String> = context.settingsDataStore.data.map { prefs ->
        prefs[Keys.AUTH_TOKEN].orEmpty()
    }

    // Defaults differ between flows: bare mode and MQTT read as off until saved, while the
    // connector, mDNS and SSDP switches read as on.
    val bareModeFlow: Flow<Boolean> = context.settingsDataStore.data.map { prefs ->
        prefs[Keys.BARE_MODE_ENABLED] ?: false
    }

    val connectorEnabledFlow: Flow<Boolean> = context.settingsDataStore.data.map { prefs ->
        prefs[Keys.CONNECTOR_ENABLED] ?: true
    }

    val mdnsEnabledFlow: Flow<Boolean> = context.settingsDataStore.data.map { prefs ->
        prefs[Keys.MDNS_ENABLED] ?: true
    }

    val ssdpEnabledFlow: Flow<Boolean> = context.settingsDataStore.data.map { prefs ->
        prefs[Keys.SSDP_ENABLED] ?: true
    }

    val mqttEnabledFlow: Flow<Boolean> = context.settingsDataStore.data.map { prefs ->
        prefs[Keys.MQTT_ENABLED] ?: false
    }

    /** Empty by default. */
    val mqttHostFlow: Flow<String> = context.settingsDataStore.data.map { prefs ->
        prefs[Keys.MQTT_HOST].orEmpty()
    }

    /** Defaults to 1883. */
    val mqttPortFlow: Flow<Int> = context.settingsDataStore.data.map { prefs ->
        prefs[Keys.MQTT_PORT] ?: 1883
    }

    // Each save runs its own edit transaction. Saving several settings therefore means several
    // writes, and a collector may observe the state between them.
    suspend fun saveBackendUrl(url: String) {
        context.settingsDataStore.edit { it[Keys.BACKEND_URL] = url }
    }

    suspend fun saveAllowlistText(text: String) {
        context.settingsDataStore.edit { it[Keys.ALLOWLIST_TEXT] = text }
    }

    suspend fun saveAuthToken(token: String) {
        context.settingsDataStore.edit { it[Keys.AUTH_TOKEN] = token }
    }

    suspend fun saveBareMode(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.BARE_MODE_ENABLED] = enabled }
    }

    suspend fun saveConnectorEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.CONNECTOR_ENABLED] = enabled }
    }

    suspend fun saveMdnsEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.MDNS_ENABLED] = enabled }
    }

    suspend fun saveSsdpEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.SSDP_ENABLED] = enabled }
    }

    suspend fun saveMqttEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.MQTT_ENABLED] = enabled }
    }

    suspend fun saveMqttHost(host: String) {
        context.settingsDataStore.edit { it[Keys.MQTT_HOST] = host }
    }

    suspend fun saveMqttPort(port: Int) {
        context.settingsDataStore.edit { it[Keys.MQTT_PORT] = port }
    }

    // Takes the current stored value once, suspending until DataStore has loaded.
    suspend fun currentAuthToken(): String = authTokenFlow.first()

    // Returns true when the switch was never saved, matching connectorEnabledFlow's default.
    suspend fun isConnectorEnabled(): Boolean = connectorEnabledFlow.first()

    /** One entry per line, ignoring blank lines and lines beginning with `#`. */
    fun parseAllowlistEntries(text: String): List<String> = text
        .lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
}
