/*
 * Holds the icon, accent colour, title, summary and bullet list describing one radar terms
 * section.
 */
package com.dallalin.app.features.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class RadarTermsSection(
    val icon: ImageVector,
    val accent: Color,
    val title: String,
    val summary: String,
    val bullets: List<String>
)
