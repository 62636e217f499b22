/*
 * Renders one log entry as its formatted time, two spaces, then the message.
 */
package io.seltario.apps.connector

internal fun formatLogEntry(entry: BridgeForegroundService.LogEntry): CharSequence =
    "${formatLogTime(entry.timeMillis)}  ${entry.message}"
