/*
 * Wraps the Material 3 Scaffold as a full-size screen root that takes an optional bottom bar and a
 * content lambda. The lambda receives the padding computed from the system bars and the bottom
 * bar, and must apply that padding itself.
 */
package com.dallalin.app.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Root Scaffold for screens.
 *
 * Handles:
 * - top/bottom safe area (status bar + navigation bar / gesture zone) via system bar insets
 * - transparent container so the background behind it shows through
 * - consistent spacing via content padding values
 */
@Composable
fun MainScaffold(
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit
) {
    // With the empty default bottomBar, the padding passed to content comes only from the system
    // bar insets.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = bottomBar,
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.systemBars,
        content = content
    )
}
