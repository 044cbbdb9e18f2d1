/*
 * Builds a suspend block that hides the add-service sheet, suspending until the hide animation
 * finishes.
 */
package com.dallalin.app.features.profile

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

internal fun hideAddServiceSheet(
    addServiceSheetState: SheetState
): suspend CoroutineScope.() -> Unit = {
    addServiceSheetState.hide()
}
