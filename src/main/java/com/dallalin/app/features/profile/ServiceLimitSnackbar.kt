/*
 * Builds a suspend block showing a snackbar about the plan's service limit.
 */
package com.dallalin.app.features.profile

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/**
 * A null limit appears as null in the text.
 */
internal fun serviceLimitSnackbar(
    snackbarHostState: SnackbarHostState,
    limit: Int?
): suspend CoroutineScope.() -> Unit = {
    snackbarHostState.showSnackbar(
        "Tu plan permite $limit servicio(s). Mejora tu plan para publicar más."
    )
}
