/*
 * Turns a last-seen timestamp string into presence. isOnline gives a boolean and getStatusText
 * gives a Spanish label. Both parse through DateTimeUtils and treat null, unparsable or throwing
 * input as offline.
 */
package com.dallalin.app.data.repository

import com.dallalin.app.core.utils.DateTimeUtils
import java.time.Duration
import java.time.Instant

fun isOnline(lastSeenAt: String?): Boolean {
    if (lastSeenAt == null) return false
    return try {
        val lastSeenInstant = DateTimeUtils.parseStringToInstant(lastSeenAt) ?: return false
        val now = Instant.now()
        // A future timestamp gives a negative diff, which is clamped to 0, so clock skew reads as
        // online.
        val diffSeconds = Duration.between(lastSeenInstant, now).seconds
        // Online: activo en los últimos 2 minutos
        diffSeconds.coerceAtLeast(0) < 120
    } catch (e: Exception) {
        false
    }
}

fun getStatusText(lastSeenAt: String?): String {
    if (lastSeenAt == null) return "Desconectado"
    return try {
        val lastSeenInstant = DateTimeUtils.parseStringToInstant(lastSeenAt) ?: return "Desconectado"
        val now = Instant.now()
        val diffSeconds = Duration.between(lastSeenInstant, now).seconds
        val safeDiff = diffSeconds.coerceAtLeast(0)
        when {
            safeDiff < 120 -> "En línea"
            // Minutes are floored by integer division, so 3599 s shows "Hace 59 min".
            safeDiff < 3600 -> "Hace ${safeDiff/60} min"
            // Hours are floored too, so 7199 s shows "Hace 1 h". A day or more falls through to
            // Desconectado.
            safeDiff < 86400 -> "Hace ${safeDiff/3600} h"
            else -> "Desconectado"
        }
    } catch (e: Exception) {
        "Desconectado"
    }
}
