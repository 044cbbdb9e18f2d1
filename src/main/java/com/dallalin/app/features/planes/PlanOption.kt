/*
 * Describes one plan card: its type, display texts, feature lines and look.
 */
package com.dallalin.app.features.planes

import androidx.compose.ui.graphics.Color

import com.dallalin.app.domain.model.PlanType
import com.dallalin.app.ui.theme.DallaLinColors

/**
 * The emoji field has no default but follows isPopular, so positional calls must also pass
 * isPopular.
 */
data class PlanOption(
    val planType: PlanType,
    val title: String,
    val fallbackPrice: String,
    val period: String,
    val features: List<String>,
    val isPopular: Boolean = false,
    val emoji: String,
    val color: Color = DallaLinColors.Blue
)
