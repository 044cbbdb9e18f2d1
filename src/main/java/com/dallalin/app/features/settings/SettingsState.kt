/*
 * Immutable snapshot of the settings screen's logout and incognito progress flags.
 */
package com.dallalin.app.features.settings

data class SettingsState(
    val isLoggingOut: Boolean = false,
    val isIncognito: Boolean = false,
    val isUpdatingIncognito: Boolean = false
)
