/*
 * The app's Material 3 type scale.
 */
package com.dallalin.app.ui.theme

import androidx.compose.material3.Typography

val dallaLinTypography = Typography()
