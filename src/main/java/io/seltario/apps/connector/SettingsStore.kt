package io.seltario.apps.connector

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// DataStore fuer die Connector-Einstellungen.
val Context.settingsDataStore by preferencesDataStore(name = "connector_settings")
