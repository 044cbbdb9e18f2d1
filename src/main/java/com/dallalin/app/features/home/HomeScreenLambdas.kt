/*
 * Holds fixed composable text snippets as object-level values, so every caller receives the same
 * lambda instance. Two take a RowScope receiver, fitting Row-scoped slots such as button contents;
 * the other two take no receiver.
 */
@file:Suppress("PropertyName", "RedundantVisibilityModifier", "RedundantUnitReturnType")

package com.dallalin.app.features.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallalin.app.ui.theme.DallaLinColors

object HomeScreenLambdas {
  /**
   * The RowScope receiver is required by the slot's type; the text itself never uses the scope.
   */
  internal val cancelText:  @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Cancelar", color = Color.Gray)
  }

  internal val grantPermissionsText:  @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Conceder Permisos", color = DallaLinColors.SkyBlue)
  }

  internal val permissionsTitle:  @Composable() (() -> Unit) = @Composable {
    Text("Permisos Requeridos", color = Color.White, fontWeight = FontWeight.Bold)
  }

  /**
   * Padding is applied to the Text itself, so the label keeps its inset regardless of its
   * container.
   */
  internal val activateText:  @Composable() (() -> Unit) = @Composable {
    Text("Activar", modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = Color(0xFFFF9A9A), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
  }
}
