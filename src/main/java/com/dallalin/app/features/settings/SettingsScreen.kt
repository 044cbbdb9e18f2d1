/*
 * Settings: the incognito switch, the radar terms row and sign out. The switch is disabled while
 * the view model saves the change, and a snackbar says which way it went. The terms row shows
 * whether the radar terms are accepted, read again from RadarConsentStorage each time the screen
 * resumes, so it is current after coming back from the terms screen. Sign out calls onLoggedOut
 * once the view model has finished.
 */
package com.dallalin.app.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dallalin.app.core.session.RadarConsentStorage
import com.dallalin.app.ui.components.responsiveHorizontalPadding
import com.dallalin.app.ui.theme.DallaLinColors
import kotlinx.coroutines.launch

/**
 * The screen shows everything from viewModel.state except termsAccepted, which it reads from
 * RadarConsentStorage itself. Navigation is left to the caller through onBack, onOpenRadarTerms
 * and onLoggedOut.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
    onOpenRadarTerms: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // collectAsState recomposes the screen on each new state. That state drives the switch's
    // checked and enabled values and the sign-out button's label and enabled flag.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val padding = responsiveHorizontalPadding()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // This is remembered without a key, so this read happens once while the screen stays composed.
    // Later values come only from the ON_RESUME observer below.
    var termsAccepted by remember { mutableStateOf(RadarConsentStorage.getStatus(context).accepted) }

    // The effect is keyed on lifecycleOwner, so a new owner disposes the old effect and registers
    // a fresh observer. Adding an observer to a lifecycle that is already resumed replays the
    // events up to ON_RESUME, so the terms status is also read again right after registering.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) termsAccepted = RadarConsentStorage.getStatus(context).accepted
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The last expression of the block is the DisposableEffectResult. Compose runs it when the
        // key changes or when the screen leaves composition.
        ObserverDisposable(lifecycleOwner, observer)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(DallaLinColors.DarkBackground, DallaLinColors.NavyPrincipal))),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps the column at 760 dp before fillMaxWidth applies. On a 1000 dp wide screen
        // the column is 760 dp and the Box centres it; on a 400 dp phone it takes all 400 dp. The
        // horizontal padding is then applied inside that width.
        Column(
            modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth().statusBarsPadding().padding(horizontal = padding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
                }
                Text("Ajustes", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }

            SettingsCard {
                // weight comes from the RowScope that SettingsCard gives its content. The texts
                // take whatever width the switch leaves, which keeps the switch at the end of the
                // row.
                Column(Modifier.weight(1f)) {
                    Text("Modo Incógnito", color = Color.White, fontWeight = FontWeight.Bold)
                    Text("Oculta tu perfil del radar y del mapa.", color = DallaLinColors.TextSecondary, fontSize = 12.sp)
                }
                // While state.isUpdatingIncognito is true the switch ignores taps, so no second
                // change can start until the view model clears the flag. The snackbar is launched
                // in the same callback, carrying the value the user asked for.
                Switch(
                    checked = state.isIncognito,
                    enabled = !state.isUpdatingIncognito,
                    onCheckedChange = { enabled ->
                        viewModel.setIncognito(enabled)
                        scope.launch { showIncognitoSnackbar(snackbarHostState, enabled) }
                    },
                )
            }

            // Passing onClick makes the whole card the tap target; this row has no trailing
            // control.
            SettingsCard(onClick = onOpenRadarTerms) {
                Column(Modifier.weight(1f)) {
                    Text("Datos y Términos del Radar", color = Color.White, fontWeight = FontWeight.Bold)
                    Text(
                        if (termsAccepted) "Aceptados" else "Pendientes de aceptar",
                        color = if (termsAccepted) DallaLinColors.LimeGreen else DallaLinColors.TextSecondary,
                        fontSize = 12.sp,
                    )
                }
            }

            // The button is disabled, and its label changes, while state.isLoggingOut is true.
            // onLoggedOut is handed to the view model instead of being called here.
            Button(
                onClick = { viewModel.logout(onLoggedOut) },
                enabled = !state.isLoggingOut,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = DallaLinColors.Error),
            ) {
                Text(if (state.isLoggingOut) "Cerrando sesión…" else "Cerrar sesión", fontWeight = FontWeight.Bold)
            }
        }

        // The host sits in the Box, outside the Column, so a snackbar overlays the bottom of the
        // screen instead of taking a slot in the 12 dp spaced list. It uses the same horizontal
        // padding as the column.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(horizontal = padding))
    }
}

/** One rounded row of the settings list; clickable when onClick is given. */
@Composable
private fun SettingsCard(onClick: (() -> Unit)? = null, content: @Composable RowScope.() -> Unit) {
    // Without onClick no clickable modifier is added, so the card neither takes taps nor shows a
    // ripple. The 0.92 alpha lets the background gradient show faintly through.
    Surface(
        modifier = Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it },
        shape = RoundedCornerShape(16.dp),
        color = DallaLinColors.CardBackgroundDark.copy(alpha = 0.92f),
    ) {
        // content runs in RowScope, which is what lets callers put Modifier.weight on their
        // children.
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, content = content)
    }
}
