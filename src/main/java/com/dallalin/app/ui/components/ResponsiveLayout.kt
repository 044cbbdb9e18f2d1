/*
 * Picks horizontal screen padding from the current screen width in dp, stepping up through four
 * fixed sizes as the screen widens.
 */
package com.dallalin.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Adaptive horizontal padding for screen content.
 * Scales with screen width.
 */
@Composable
fun responsiveHorizontalPadding(): Dp {
    val widthDp = LocalConfiguration.current.screenWidthDp
    return when {
        // A 400dp-wide screen fails this test and matches the next one, so it gets 20dp.
        widthDp < 360 -> 16.dp
        widthDp < 600 -> 20.dp
        widthDp < 840 -> 24.dp
        else -> 32.dp
    }
}
