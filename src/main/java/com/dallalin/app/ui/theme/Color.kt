/*
 * Fully opaque brand colours that the dark colour scheme and DallaLinColors reuse.
 */
package com.dallalin.app.ui.theme

import androidx.compose.ui.graphics.Color

val BrandNavy = Color(0xFF0C3B82)
val BrandNavyDark = Color(0xFF081E4A)
val BrandNavyLight = Color(0xFF153B7A)
val BrandLimeGreen = Color(0xFF8CC837)
val BrandSkyBlue = Color(0xFF0596E1)
val BrandDarkGreen = Color(0xFF148755)
val BrandBackground = Color(0xFF141B2C)
/**
 * Holds the same value as BrandNavy.
 */
val BrandSurface = Color(0xFF0C3B82)
val BrandOnPrimary = Color.White
val BrandOnSurface = Color.White
