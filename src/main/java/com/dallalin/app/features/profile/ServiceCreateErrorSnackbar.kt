/*
 * Builds a suspend block reporting failed service creation in a snackbar.
 */
package com.dallalin.app.features.profile

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/**
 * The notice is read when the block runs, not when it is built.
 */
internal fun serviceCreateErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    vm: ProfileViewModel
): suspend CoroutineScope.() -> Unit = {
    // Falls back to a generic message when the view model has no notice
    snackbarHostState.showSnackbar(vm.state.value.notice ?: "No se pudo crear el servicio")
}
