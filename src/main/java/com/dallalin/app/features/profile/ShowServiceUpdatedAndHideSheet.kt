/*
 * Shows a confirmation snackbar, then hides the service-editing sheet.
 */
package com.dallalin.app.features.profile

import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarHostState

internal suspend fun showServiceUpdatedAndHideSheet(
    snackbarHostState: SnackbarHostState,
    editServiceSheetState: SheetState
) {
    snackbarHostState.showSnackbar("Servicio actualizado")
    // Runs only once the snackbar is dismissed and showSnackbar returns.
    editServiceSheetState.hide()
}
