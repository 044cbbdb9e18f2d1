/*
 * Keeps a consent flag and its acceptance time in a private SharedPreferences file opened through
 * the application context. setAccepted writes both values and returns the same status that
 * getStatus later reads back.
 */
package com.dallalin.app.core.session

import android.content.Context

object RadarConsentStorage {
    private const val PREFS_NAME = "dallalin_radar_consent"
    private const val KEY_ACCEPTED = "radar_terms_accepted"
    private const val KEY_ACCEPTED_AT = "radar_terms_accepted_at"

    fun getStatus(context: Context): RadarConsentStatus {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val accepted = prefs.getBoolean(KEY_ACCEPTED, false)
        // The stored time counts only when accepted is true and the time is positive. Revoking
        // stores 0, so the time reads back as null.
        val acceptedAt = prefs.getLong(KEY_ACCEPTED_AT, 0L).takeIf { accepted && it > 0L }
        return RadarConsentStatus(accepted = accepted, acceptedAtMillis = acceptedAt)
    }

    fun setAccepted(context: Context, accepted: Boolean): RadarConsentStatus {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val acceptedAt = if (accepted) System.currentTimeMillis() else 0L
        // apply() persists to disk in the background, so the returned status is built from local
        // values rather than reread.
        prefs.edit()
            .putBoolean(KEY_ACCEPTED, accepted)
            .putLong(KEY_ACCEPTED_AT, acceptedAt)
            .apply()
        return RadarConsentStatus(accepted = accepted, acceptedAtMillis = acceptedAt.takeIf { accepted })
    }
}
