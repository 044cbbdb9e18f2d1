/*
 * Holds fixed Compose UI pieces for the chat screen as values of one object, so each lambda is
 * built once and the same instance is handed to every caller. The only link between pieces is the
 * offline column. It hosts the Wi-Fi icon lambda inside a translucent circular Surface, then adds
 * a gap and a centred bold heading. The rest are button labels, a back arrow and an hourglass
 * badge. None of them reads any state, so their output never changes between recompositions.
 */
package com.dallalin.app.features.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambdas without captured state, shared by the chat screen.
object ChatScreenLambdas {
    /**
     * The Spanish description is the text screen readers announce, so it must stay set even though
     * the icon is purely visual.
     */
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Volver",
            tint = Color.White
        )
    }

    /**
     * A RowScope receiver lets this label go straight into a row-based slot such as a button's
     * content; it shares size and weight with the label below so paired buttons match.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar",
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val sendLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Enviar",
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Surface passes its 72 dp minimum size down to this Box, so centring leaves (72 - 36) / 2 =
     * 18 dp around the icon.
     */
    internal val wifiOffIcon: @Composable () -> Unit = {
        Box(
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.WifiOff,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = Color(0xFFEF4444)
            )
        }
    }

    internal val noConnectionNotice: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Uses the icon's own colour at 15% alpha, so the icon sits on a faint disc of the
            // same hue.
            Surface(
                modifier = Modifier.size(72.dp),
                shape = CircleShape,
                color = Color(0xFFEF4444).copy(alpha = 0.15f),
                content = wifiOffIcon
            )
            Spacer(modifier = Modifier.height(20.dp))
            // Centre alignment keeps a wrapped heading lined up under the circle.
            Text(
                text = "Sin conexión a Internet",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * Same 36 dp centred layout as the offline icon, so it can fill a 72 dp circle the same way.
     */
    internal val hourglassIcon: @Composable () -> Unit = {
        Box(
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.HourglassEmpty,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = Color(0xFFEAB308)
            )
        }
    }

    /**
     * With no tint, the icon takes LocalContentColor from the enclosing container and so matches
     * the text beside it.
     */
    internal val retryIconAndLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Reintentar",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
