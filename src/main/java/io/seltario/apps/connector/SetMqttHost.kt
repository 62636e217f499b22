/*
 * Hands the host string to the store as given, without trimming or validation.
 */
package io.seltario.apps.connector

suspend fun setMqttHost(store: SettingsStore, host: String) { store.saveMqttHost(host) }
