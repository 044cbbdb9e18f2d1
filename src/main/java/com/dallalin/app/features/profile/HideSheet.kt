/*
 * Builds a suspend block that animates the given bottom sheet closed.
 */
package com.dallalin.app.features.profile

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

internal fun hideSheet(
    sheetState: SheetState
): suspend CoroutineScope.() -> Unit = {
    sheetState.hide()
}
