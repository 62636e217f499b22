/*
 * Lets JavaScript in the web page post Android system notifications. Construction registers a
 * vibrating notification channel. Each showNotification call checks the notification permission on
 * Android 13 and later, builds a notification on that channel and posts it under a fresh id.
 */
package io.seltario.apps.android

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Benutzerdefinierte JavaScript-Schnittstelle für die SeltaRio Web App.
 * Ermöglicht OS-Benachrichtigungen aus der Web App.
 */
class WebAppInterface(private val context: Context) {

    /**
     * Incremented for each posted notification, so every one gets its own id and does not replace
     * an earlier one still shown. It starts at 1000 and is not persisted.
     */
    private var nextNotificationId = 1000

    companion object {
        private const val CHANNEL_ID = "seltario_notifications_v2"
    }

    init {
        // The channel must exist before anything is posted to CHANNEL_ID, so it is registered as
        // soon as the instance is constructed.
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL_ID, "SeltaRio Notifications", importance).apply {
            enableVibration(true)
            // Vibrationsmuster: Pause, Vibrieren, Pause, Vibrieren
            vibrationPattern = longArrayOf(0, 250, 150, 250)
        }
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    @JavascriptInterface
    fun showNotification(title: String, body: String) {
        Log.d("WebAppInterface", "showNotification aufgerufen: title=$title, body=$body")
        // Berechtigungsprüfung für Android 13+ (SDK 33)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Older versions skip this runtime check. When the permission is missing, the call
            // returns silently and the JavaScript caller receives no error.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Ohne Berechtigung keine Benachrichtigung posten
                Log.d("WebAppInterface", "Abgebrochen: POST_NOTIFICATIONS Permission fehlt")
                return
            }
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            // Standard-Android-Info-Icon
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setAutoCancel(true)
            .build()

        // The id is used and then incremented, which is why the log below subtracts one to report
        // it.
        NotificationManagerCompat.from(context).notify(nextNotificationId++, notification)
        Log.d("WebAppInterface", "Notification abgesetzt, id=${nextNotificationId - 1}")
    }
}
