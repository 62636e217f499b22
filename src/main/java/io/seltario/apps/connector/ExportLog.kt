package io.seltario.apps.connector

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.State

// Writes all log lines as UTF-8 text to the chosen document; failures are only logged.
suspend fun exportLog(
    context: Context,
    uri: Uri,
    logEntries: State<List<BridgeForegroundService.LogEntry>>,
) {
    try {
        // Lines are newline-separated with no trailing newline; an empty list gives empty text.
        val text = logEntries.value.joinToString(separator = "\n", transform = ::formatLogEntry)
        // A null stream means nothing is written and nothing is logged.
        context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
    } catch (e: Exception) {
        Log.e("ConnectorActivity", "Log-Export fehlgeschlagen", e)
    }
}
