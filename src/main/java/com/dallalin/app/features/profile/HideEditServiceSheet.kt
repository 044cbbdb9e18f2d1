/*
 * Builds a suspend block that hides the edit-service sheet, suspending until the hide animation
 * finishes.
 */
package com.dallalin.app.features.profile

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

internal fun hideEditServiceSheet(
    editServiceSheetState: SheetState
): suspend CoroutineScope.() -> Unit = {
    editServiceSheetState.hide()
}
