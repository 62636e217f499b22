/*
 * Forwards the port to the store as given, with no range check here.
 */
package io.seltario.apps.connector

suspend fun setMqttPort(store: SettingsStore, port: Int) { store.saveMqttPort(port) }
