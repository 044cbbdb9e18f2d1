/*
 * Provides three fixed composables for the profile search screen: a white back arrow, hint text in
 * the theme's tertiary colour and a search icon with a custom tint. Because each lambda is an
 * object property, it is created once and shared by every caller.
 */
package com.dallalin.app.features.message

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dallalin.app.ui.theme.DallaLinColors

internal object SearchProfileScreenLambdas {
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Atr\u00e1s",
            tint = Color.White
        )
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Buscar por nombre o usuario...", color = DallaLinColors.TextTertiary)
    }

    /**
     * A null description marks the icon as decorative, so screen readers skip it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Search,
            contentDescription = null,
            tint = Color(0xFF99A4BA)
        )
    }
}
