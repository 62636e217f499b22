/*
 * Passes the MQTT enabled flag unchanged to the store's save call.
 */
package io.seltario.apps.connector

suspend fun setMqttEnabled(store: SettingsStore, enabled: Boolean) { store.saveMqttEnabled(enabled) }
