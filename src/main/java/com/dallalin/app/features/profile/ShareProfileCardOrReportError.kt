/*
 * Builds a suspend block for a coroutine scope that shares the profile card, reporting any
 * exception in a snackbar.
 */
package com.dallalin.app.features.profile

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.dallalin.app.domain.model.UserProfile
import kotlinx.coroutines.CoroutineScope

internal fun shareProfileCardOrReportError(
    context: Context,
    profile: UserProfile,
    snackbarHostState: SnackbarHostState
): suspend CoroutineScope.() -> Unit = {
    try {
        ProfileShareHelper.shareProfileCard(context, profile)
    } catch (e: Exception) {
        e.printStackTrace()
        // showSnackbar suspends until the snackbar is dismissed or times out.
        snackbarHostState.showSnackbar("Error al generar la tarjeta para compartir")
    }
}
