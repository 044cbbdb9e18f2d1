/*
 * Builds a suspend block that shows a saved-changes snackbar, then hides the sheet once the
 * snackbar, which suspends, is dismissed.
 */
package com.dallalin.app.features.profile

import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal fun saveChangesSnackbarAndHideSheet(
    snackbarHostState: SnackbarHostState,
    sheetState: SheetState
): suspend CoroutineScope.() -> Unit = {
    snackbarHostState.showSnackbar("Cambios guardados")
    sheetState.hide()
}
