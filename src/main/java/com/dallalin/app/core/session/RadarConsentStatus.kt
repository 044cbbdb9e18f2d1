/*
 * Holds a consent flag and an optional acceptance time. formattedDate renders that time as
 * dd/MM/yyyy HH:mm in the default locale, or returns null when no time is set.
 */
package com.dallalin.app.core.session

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class RadarConsentStatus(
    val accepted: Boolean,
    val acceptedAtMillis: Long?
) {
    fun formattedDate(): String? {
        val millis = acceptedAtMillis ?: return null
        val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        return formatter.format(Date(millis))
    }
}
