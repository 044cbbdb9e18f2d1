/*
 * Gathers the palette under one object of named colours. Most of them are aliases of the Color.kt
 * constants or of each other, plus a few extra shades and two gradient stop lists.
 */
package com.dallalin.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * DallaLin Brand Colors
 * Colores principales de la identidad visual de la aplicación
 */
object DallaLinColors {
    val NavyPrincipal = BrandNavy
    val LimeGreen = BrandLimeGreen
    val DarkBackground = BrandBackground
    val SkyBlue = BrandSkyBlue
    val DarkGreen = BrandDarkGreen
    val CardBackground = BrandSurface
    val CardBackgroundDark = BrandNavyDark
    val InputBackground = Color(0xFF09255A)
    /**
     * Navy, DarkBlue and CardBackground all resolve to BrandNavy, and DarkNavy resolves to
     * BrandBackground, so changing a base constant moves every alias.
     */
    val Navy = NavyPrincipal
    val DarkNavy = DarkBackground
    val MediumNavy = Color(0xFF0A2E68)
    val LightNavy = BrandNavyLight
    val Blue = SkyBlue
    val LightBlue = Color(0xFF40B8FF)
    val DarkBlue = NavyPrincipal
    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0xFFB8D4F0)
    val TextTertiary = Color(0xFF7A99C0)
    val Success = LimeGreen
    val Warning = Color(0xFFFFA726)
    val Error = Color(0xFFFF5252)
    val Yellow = Color(0xFFFFD54F)
    /**
     * Stops run first to last, so GradientDark goes from DarkBackground to NavyPrincipal.
     */
    val GradientDark = listOf(DarkBackground, NavyPrincipal)
    val GradientCard = listOf(CardBackground, MediumNavy)
}
