/*
 * Shows a Spanish snackbar saying whether incognito mode was turned on or off.
 */
package com.dallalin.app.features.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun showIncognitoSnackbar(
    snackbarHostState: SnackbarHostState,
    enabled: Boolean
) {
    // Dismissing first lets the new message appear without waiting behind the current one.
    snackbarHostState.currentSnackbarData?.dismiss()
    val message = if (enabled) {
        "Modo Incógnito activado"
    } else {
        "Modo Incógnito desactivado"
    }
    snackbarHostState.showSnackbar(
        message = message
    )
}
