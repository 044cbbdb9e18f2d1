/*
 * Holds fixed composable lambdas for the plans screen: two informational notices, a bold title, a
 * back arrow icon and a badge for a highlighted plan. None takes parameters or reads state, so
 * each always draws the same content. The two notices need a lazy list item receiver, while the
 * rest fit any plain composable slot.
 */
package com.dallalin.app.features.planes

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dallalin.app.ui.theme.DallaLinColors

/**
 * Each field is a mutable var exposed as a plain JVM field, so any code holding the object can
 * read or replace a lambda directly.
 */
internal object PlanesScreenLambdas {
  /**
   * The lazy item receiver means this can only run inside a lazy list item. There, fillMaxWidth
   * spans the item, and the 10 dp bottom padding separates it from the next item.
   */
  @JvmField
  public var freeServiceNotice: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Tu servicio es gratis. Los planes dan visibilidad a los profesionales.",
        modifier = Modifier.fillMaxWidth().padding(0.dp, 0.dp, 0.dp, 10.dp),
        style = MaterialTheme.typography.titleLarge,
        color = Color.White,
        textAlign = TextAlign.Center
    )
  }

  /**
   * Bold weight overrides only the weight; size and colour come from the surrounding text style.
   */
  @JvmField
  public var planesTitle: @Composable () -> Unit = {
    Text(
        text = "Planes Premium",
        fontWeight = FontWeight.Bold
    )
  }

  /**
   * The tint is always white, so the icon relies on a dark background behind it.
   */
  @JvmField
  public var backIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "Volver", tint = Color.White)
  }

  /**
   * This notice is centred in small secondary-colour text across the item width.
   */
  @JvmField
  public var subscriptionNotice: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Las suscripciones se renuevan mensualmente y se gestionan desde Google Play. Puedes cancelarlas cuando quieras desde Play Store \u203a Suscripciones.",
        modifier = Modifier.fillMaxWidth(),
        color = DallaLinColors.TextSecondary,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
  }

  /**
   * Padding of 12 dp horizontal and 4 dp vertical frames the label; any background comes from
   * where the caller places it.
   */
  @JvmField
  public var popularBadge: @Composable () -> Unit = {
    Text(
        text = "M\u00c1S POPULAR",
        modifier = Modifier.padding(12.dp, 4.dp),
        color = DallaLinColors.DarkNavy,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
  }
}
