/*
 * Registers two high-importance notification channels, one for messages and one for connection
 * requests, both with the system default notification sound, vibration and lights. ensureCreated
 * must run before anything posts to either channel ID.
 */
package com.dallalin.app.core.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings

object NotificationChannels {
    /**
     * Android locks a channel's sound, importance and vibration once it is created, so changing
     * those settings takes a new ID string here.
     */
    const val CHANNEL_MESSAGES_ID = "dallalin_messages_reliable_v4"
    const val CHANNEL_CONNECTIONS_ID = "dallalin_connections_reliable_v4"

    fun ensureCreated(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val soundUri = Settings.System.DEFAULT_NOTIFICATION_URI
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val messages = NotificationChannel(
            CHANNEL_MESSAGES_ID,
            "Mensajes",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificaciones de mensajes nuevos"
            enableVibration(true)
            enableLights(true)
            setSound(soundUri, audioAttrs)
            // setAllowBubbles exists only from API 29, so older devices skip it; the connections
            // channel never sets it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setAllowBubbles(true)
            }
        }
        val connections = NotificationChannel(
            CHANNEL_CONNECTIONS_ID,
            "Conexiones",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Solicitudes de conexion"
            enableVibration(true)
            enableLights(true)
            setSound(soundUri, audioAttrs)
        }
        // Repeat calls with an existing ID keep the user's channel settings and only refresh the
        // name and description, so this can run on every start.
        nm.createNotificationChannel(messages)
        nm.createNotificationChannel(connections)
    }
}
