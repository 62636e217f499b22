package io.seltario.apps.connector

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Uhrzeit eines Log-Eintrags (HH:mm:ss) in der lokalen Zeitzone.
 */
internal fun formatLogTime(timeMillis: Long): String =
    SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(Date(timeMillis))
