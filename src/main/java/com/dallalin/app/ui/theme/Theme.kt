/*
 * Builds the app's single dark Material 3 colour scheme from the brand constants. DALLALINTheme
 * wraps content in MaterialTheme with that scheme and dallaLinTypography. Outside previews it
 * also sets the host window to draw edge to edge, with a transparent status bar and light icons.
 */
package com.dallalin.app.ui.theme

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * onSurfaceVariant and error repeat the hex values of DallaLinColors.TextSecondary and Error
 * instead of referencing them.
 */
private val DallaLinDarkColorScheme: ColorScheme = darkColorScheme(
    primary = BrandSkyBlue,
    onPrimary = BrandOnPrimary,
    primaryContainer = BrandNavy,
    onPrimaryContainer = BrandOnPrimary,
    secondary = BrandLimeGreen,
    onSecondary = BrandOnPrimary,
    secondaryContainer = BrandDarkGreen,
    onSecondaryContainer = BrandOnPrimary,
    background = BrandBackground,
    onBackground = BrandOnSurface,
    surface = BrandSurface,
    onSurface = BrandOnSurface,
    surfaceVariant = BrandNavyDark,
    onSurfaceVariant = Color(0xFFB8D4F0),
    error = Color(0xFFFF5252),
    onError = BrandOnPrimary,
    outline = BrandSkyBlue.copy(alpha = 0.5f),
    outlineVariant = BrandNavy
)

@Composable
fun DALLALINTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Previews run in edit mode, where the context may not be an Activity, so the cast below is
    // skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the window settings are reapplied
        // each time.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = Color.Transparent.toArgb()
            // Without decor fitting, content draws under the system bars and receives their size
            // as insets instead.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    MaterialTheme(
        colorScheme = DallaLinDarkColorScheme,
        typography = dallaLinTypography,
        content = content
    )
}
