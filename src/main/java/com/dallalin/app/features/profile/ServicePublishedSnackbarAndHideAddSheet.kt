/*
 * Builds a suspend block announcing a published service and then hiding the add-service sheet.
 */
package com.dallalin.app.features.profile

import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/**
 * The sheet hides only after the snackbar is dismissed.
 */
internal fun servicePublishedSnackbarAndHideAddSheet(
    snackbarHostState: SnackbarHostState,
    addServiceSheetState: SheetState
): suspend CoroutineScope.() -> Unit = {
    snackbarHostState.showSnackbar("Servicio publicado en Bizz")
    addServiceSheetState.hide()
}
