/*
 * Holds the fixed pieces of the profile screen's UI as composable lambda values inside a singleton
 * object, so each one is created once and the same instance can be passed to any slot that needs
 * it. None of them reads parameters or state. Their text, icons, sizes and colors are all
 * constants, so callers only choose which value to pass. Values typed as RowScope.() -> Unit fit
 * slots whose content is laid out in a row, while the plain () -> Unit values fit slots without a
 * receiver. Several values draw identical content but are kept as separate references.
 */
package com.dallalin.app.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallalin.app.ui.theme.DallaLinColors

// Shared composable lambdas used by the profile screen.
@OptIn(ExperimentalMaterial3Api::class)
object ProfileScreenLambdas {
  /**
   * Gray bottom sheet drag handle from the Material 3 defaults; the next two values draw the same
   * handle, so a color change has to be made in all three.
   */
  internal val editProfileSheetDragHandle: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle(color = Color.Gray)
  }

  internal val addServiceSheetDragHandle: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle(color = Color.Gray)
  }

  internal val editServiceSheetDragHandle: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle(color = Color.Gray)
  }

  /**
   * Photo icon at 15dp and 70% white alpha, wrapped in a Box that has no modifier and so takes the
   * icon's own size.
   */
  internal val changePhotoIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      Icon(
        imageVector = Icons.Default.AddAPhoto,
        contentDescription = "Cambiar Foto",
        modifier = Modifier.size(15.dp),
        tint = Color.White.copy(alpha = 0.7f)
      )
    }
  }

  /**
   * Same layout as the photo icon, but at 17dp and tinted with the theme's yellow.
   */
  internal val plansIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      Icon(
        imageVector = Icons.Default.WorkspacePremium,
        contentDescription = "Planes",
        modifier = Modifier.size(17.dp),
        tint = DallaLinColors.Yellow
      )
    }
  }

  /**
   * Settings icon at 17dp in plain white, matching the size of the yellow plans icon.
   */
  internal val settingsIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = "Ajustes",
        modifier = Modifier.size(17.dp),
        tint = Color.White
      )
    }
  }

  /**
   * Full-width 48dp bar filled with a two-color linear gradient; passing the shape to background
   * clips the gradient to 16dp rounded corners.
   */
  internal val editProfileGradientBar: @Composable RowScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().height(48.dp).background(
          brush = Brush.linearGradient(
            colors = listOf(DallaLinColors.DarkBlue, DallaLinColors.Blue)
          ),
          shape = RoundedCornerShape(16.dp)
        ),
      contentAlignment = Alignment.Center
    ) {
      // The icon and label form one Row, which the Box centers as a single unit.
      Row(verticalAlignment = Alignment.CenterVertically) {
        // A null description keeps accessibility services from announcing the icon, so the label
        // next to it names the action.
        Icon(
          imageVector = Icons.Default.Edit,
          contentDescription = null,
          modifier = Modifier.size(14.dp),
          tint = Color.White
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
          text = "Editar Perfil",
          color = Color.White,
          fontSize = 13.sp,
          fontWeight = FontWeight.Bold,
          letterSpacing = 0.2.sp
        )
      }
    }
  }

  /**
   * Unlike the edit bar, this draws no background and fixes only its height at 24dp, so its width
   * depends on the surrounding slot.
   */
  internal val shareIconAndLabel: @Composable RowScope.() -> Unit = {
    Row(
      modifier = Modifier.height(24.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // White at 38% alpha makes the icon look dimmer than the full-white label beside it.
      Icon(
        imageVector = Icons.Default.Share,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = Color.White.copy(alpha = 0.38f)
      )
      Spacer(modifier = Modifier.width(7.dp))
      Text(
        text = "Compartir",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
      )
    }
  }

  /**
   * Plain label with no explicit style, so it takes its color and size from the enclosing content;
   * the two later Cancelar values render the same way.
   */
  internal val editProfileCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
  }

  /**
   * Small bold label in the theme's yellow, matching the plans icon.
   */
  internal val seePlansLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Ver planes",
      color = DallaLinColors.Yellow,
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold
    )
  }

  internal val publishServiceLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Publicar Servicio",
      color = Color.White
    )
  }

  /**
   * No size modifier, so the icon uses Icon's default size.
   */
  internal val editServiceIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Edit,
      contentDescription = "Editar servicio",
      tint = DallaLinColors.Blue
    )
  }

  /**
   * Delete icon tinted with a fixed color value rather than a theme color.
   */
  internal val deleteServiceIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "Eliminar servicio",
      tint = Color(0xFFFF453A)
    )
  }

  /**
   * Close icon fixed at 24dp in white.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Cerrar",
      modifier = Modifier.size(24.dp),
      tint = Color.White
    )
  }

  /**
   * 12dp padding on every side around a 36dp icon, a 12dp gap and a two-line text column.
   */
  internal val pdfDocumentRow: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
      Icon(
        imageVector = Icons.Outlined.Description,
        contentDescription = "PDF",
        modifier = Modifier.size(36.dp),
        tint = Color(0xFF67B7FF)
      )
      Spacer(modifier = Modifier.width(12.dp))
      // Weight 1f gives the Column all the width left in the Row; with 300dp available it gets 300
      // − 24 padding − 36 icon − 12 gap = 228dp.
      Column(modifier = Modifier.weight(1f)) {
        Text(
          text = "Documento de soporte (PDF)",
          color = Color.White,
          fontSize = 14.sp,
          fontWeight = FontWeight.Medium
        )
        // Smaller hint line in a fixed color, placed under the title.
        Text(
          text = "Toca para abrir",
          color = Color(0xFF8C97AB),
          fontSize = 12.sp
        )
      }
    }
  }

  /**
   * Gray label text for the title field; a later value repeats it for a second form.
   */
  internal val addServiceTitleLabel: @Composable () -> Unit = {
    Text(
      text = "Título del Servicio",
      color = Color.Gray
    )
  }

  /**
   * Gray label text for the description field of the same form.
   */
  internal val addServiceDescriptionLabel: @Composable () -> Unit = {
    Text(
      text = "Descripción del Servicio",
      color = Color.Gray
    )
  }

  /**
   * Same as the first Cancelar value, kept as a separate reference for its own slot.
   */
  internal val addServiceCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
  }

  /**
   * Repeats the gray title label for the second form.
   */
  internal val editServiceTitleLabel: @Composable () -> Unit = {
    Text(
      text = "Título del Servicio",
      color = Color.Gray
    )
  }

  internal val editServiceDescriptionLabel: @Composable () -> Unit = {
    Text(
      text = "Descripción del Servicio",
      color = Color.Gray
    )
  }

  /**
   * Third Cancelar value, identical to the earlier two.
   */
  internal val editServiceCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
  }
}
