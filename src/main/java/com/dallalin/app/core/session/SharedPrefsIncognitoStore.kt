/*
 * Stores the active user id and one incognito boolean per user in a private SharedPreferences
 * file, keying each flag by prefix plus user id. setIncognito also records that user as active, so
 * toggling a flag switches the active user.
 */
package com.dallalin.app.core.session

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsIncognitoStore(context: Context) : IncognitoStore {

    companion object {
        private const val PREF_FILE = "dallalin_radar_prefs"
        private const val KEY_ACTIVE_USER = "active_user_id"
        private const val KEY_PREFIX = "incognito_mode_" // incognito_mode_<uid>
    }

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

    /**
     * Returns an empty string, never null, when no active user is stored.
     */
    override fun getActiveUserId(): String = prefs.getString(KEY_ACTIVE_USER, "") ?: ""

    override fun isIncognito(userId: String): Boolean {
        // Blank ids short-circuit: they read as not incognito and are never written.
        if (userId.isBlank()) return false
        return prefs.getBoolean(KEY_PREFIX + userId, false)
    }

    override fun setIncognito(userId: String, enabled: Boolean) {
        if (userId.isBlank()) return
        prefs.edit()
            .putString(KEY_ACTIVE_USER, userId)
            .putBoolean(KEY_PREFIX + userId, enabled)
            .apply()
    }

    override fun setActiveUserId(userId: String) {
        prefs.edit().putString(KEY_ACTIVE_USER, userId).apply()
    }

    override fun clearActiveUser() {
        prefs.edit().remove(KEY_ACTIVE_USER).apply()
    }
}
