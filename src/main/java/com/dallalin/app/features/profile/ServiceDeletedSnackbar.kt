/*
 * Builds a suspend block that shows a snackbar confirming a service was deleted.
 */
package com.dallalin.app.features.profile

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal fun serviceDeletedSnackbar(
    snackbarHostState: SnackbarHostState
): suspend CoroutineScope.() -> Unit = {
    snackbarHostState.showSnackbar("Servicio eliminado")
}
