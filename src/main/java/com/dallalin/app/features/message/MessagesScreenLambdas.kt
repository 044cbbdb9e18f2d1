/*
 * Holds one fixed composable that draws an outlined plus icon, described to screen readers as
 * starting a new message.
 */
package com.dallalin.app.features.message

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessagesScreenLambdas {
    internal val newMessageIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = "Nuevo mensaje")
    }
}
