/*
 * Shows the radar data-sharing terms and lets the user grant or withdraw consent, with the stored
 * result read and written through RadarConsentStorage. The main screen loads the stored consent
 * status once and keeps it in local Compose state. It also keeps a separate checkbox flag, which
 * gates the accept button in the pinned bottom bar. Each storage write returns a new status, and
 * that value replaces the local state, so the status card and the buttons recompose right away.
 * The scrolling body draws the status card first and then one card for each hard-coded terms
 * section.
 */
package com.dallalin.app.features.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallalin.app.core.session.RadarConsentStatus
import com.dallalin.app.core.session.RadarConsentStorage
import com.dallalin.app.ui.components.responsiveHorizontalPadding
import com.dallalin.app.ui.theme.DallaLinColors

/**
 * Entry composable for the terms screen. onBack is called both by the header's circular back
 * surface and right after consent is saved, so the caller decides where navigation goes in both
 * cases.
 */
@Composable
fun RadarTermsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The horizontal padding is computed once per composition and shared by the bottom bar, the
    // header row and the scroll body, so their edges line up.
    val padding = responsiveHorizontalPadding()
    // Storage is read only on first composition because of remember. After that, this state
    // changes only through the values returned by setAccepted, never by re-reading storage.
    var consentStatus by remember { mutableStateOf(RadarConsentStorage.getStatus(context)) }
    // Seeded from the stored flag, so a user who already accepted sees the box ticked and the
    // accept button enabled. After that it is purely local until a button writes to storage.
    var acceptedCheckbox by remember { mutableStateOf(consentStatus.accepted) }

    // remember has no keys, so the section list is built once and reused across recompositions.
    // The content is static text and never depends on consent state.
    val sections = remember {
        listOf(
            RadarTermsSection(
                Icons.Outlined.LocationOn,
                DallaLinColors.SkyBlue,
                "1. Ubicación y Mapa",
                "Solo se comparte mientras mantienes el Radar encendido.",
                listOf(
                    "Cuando activas el radar, usamos la ubicación de tu teléfono para encontrar profesionales, emprendedores y negocios cercanos.",
                    "Mientras el radar esté encendido, tu perfil aparecerá visible en el mapa y en el radar dentro del alcance de tu plan (1 km en Inicial, 5 km en Pro y 25 km en Elite).",
                    "En cuanto apagas el radar, dejas de aparecer en el mapa y se detiene la compartición de tu ubicación.",
                ),
            ),
            RadarTermsSection(
                Icons.Outlined.Bluetooth,
                DallaLinColors.SkyBlue,
                "2. Detección cercana por Bluetooth",
                "Encuentra personas cerca sin mostrar el nombre real de tu teléfono.",
                listOf(
                    "Al activar el radar por Bluetooth, la app usa un código propio anónimo para que otros usuarios de DallaLin puedan ubicarte a corta distancia.",
                    "Tu teléfono emite una señal de cercanía para calcular a qué distancia aproximada te encuentras, sin mostrar el nombre personal de tu dispositivo.",
                    "Solo aparecen en la búsqueda quienes tengan su perfil y radar visibles en ese momento.",
                ),
            ),
            RadarTermsSection(
                Icons.Outlined.Radar,
                DallaLinColors.LimeGreen,
                "3. Historial de búsquedas cercanas",
                "Datos básicos para actualizar el radar al instante.",
                listOf(
                    "Guardamos temporalmente cuándo activaste el radar y los perfiles cercanos encontrados para mantener tu lista actualizada en tiempo real.",
                    "Toda esta información se transmite de forma protegida y solo se usa para el funcionamiento del radar.",
                ),
            ),
            RadarTermsSection(
                Icons.Outlined.Hub,
                DallaLinColors.SkyBlue,
                "4. Perfil, Bizz, Mensajes y Alertas",
                "Lo que otros usuarios ven cuando conectan contigo.",
                listOf(
                    "Tu nombre, foto, descripción profesional, ciudad, servicios publicados, reseñas y calificaciones son visibles para otros usuarios de la app.",
                    "Las solicitudes de conexión y tus chats (mensajes, fotos y documentos) son privados entre tú y la persona con la que conversas.",
                    "Para avisarte cuando recibes un mensaje nuevo o una solicitud, registramos tu teléfono en nuestro servicio de notificaciones mientras tengas la sesión abierta.",
                ),
            ),
            RadarTermsSection(
                Icons.Outlined.Gavel,
                DallaLinColors.LimeGreen,
                "5. Términos de Uso y Tu Control",
                "Reglas de convivencia y control total sobre tu privacidad.",
                listOf(
                    "DallaLin está pensado para conectar profesionales y ofrecer servicios reales. No está permitido acosar, suplantar identidades ni usar la ubicación de otros con fines indebidos.",
                    "La distancia mostrada en el radar es aproximada y depende de la señal del teléfono y del entorno; los acuerdos entre usuarios son responsabilidad directa de quienes participan.",
                    "Tú decides cuándo compartir: puedes apagar el radar en cualquier momento, quitar permisos desde los ajustes de tu teléfono o cerrar sesión para desvincular tu dispositivo.",
                ),
            ),
        )
    }

    // With a transparent container and zero content insets, the scaffold adds no system-bar
    // padding of its own. The bottom bar applies navigationBarsPadding and the header applies
    // statusBarsPadding themselves. innerPadding then only reserves room for the bottom bar.
    Scaffold(
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0),
        bottomBar = {
            Surface(
                color = DallaLinColors.DarkBackground.copy(alpha = 0.97f),
                border = BorderStroke(1.dp, DallaLinColors.SkyBlue.copy(alpha = 0.22f)),
            ) {
                // navigationBarsPadding comes before the inner padding, so the 14 dp vertical gap
                // is measured above the gesture or navigation bar, not behind it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(padding, 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The whole row toggles the flag, so tapping the label text works as well as
                    // tapping the box. The clip comes before clickable so the touch ripple follows
                    // the 12 dp rounded shape.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { acceptedCheckbox = !acceptedCheckbox }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The Checkbox's own callback sets the flag directly from the new value.
                        // Both this path and the row's toggle write the same state, so they never
                        // disagree.
                        Checkbox(
                            checked = acceptedCheckbox,
                            onCheckedChange = { acceptedCheckbox = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = DallaLinColors.LimeGreen,
                                uncheckedColor = DallaLinColors.TextTertiary,
                                checkmarkColor = DallaLinColors.CardBackgroundDark,
                            ),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Entiendo qué datos comparte el radar y acepto los Términos y Condiciones de DallaLin.",
                            color = DallaLinColors.TextSecondary,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    // Holds the optional withdraw button and the accept button side by side with a
                    // 10 dp gap. The accept button's weight takes whatever width the withdraw
                    // button leaves.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The withdraw button exists only while the stored status says accepted.
                        // Once consent is withdrawn, this branch drops it on the next
                        // recomposition.
                        if (consentStatus.accepted) {
                            // Withdrawing writes false to storage and clears the checkbox in the
                            // same click. Example: with accepted true, one tap flips
                            // consentStatus.accepted to false. The status card turns to "Revisión
                            // pendiente", this button disappears, and the accept button becomes
                            // disabled because the checkbox is now false.
                            OutlinedButton(
                                onClick = {
                                    consentStatus = RadarConsentStorage.setAccepted(context, false)
                                    acceptedCheckbox = false
                                },
                                modifier = Modifier
                                    .height(50.dp),
                                shape = RoundedCornerShape(14.dp),
                                border = BorderStroke(1.dp, DallaLinColors.SkyBlue.copy(alpha = 0.35f)),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = DallaLinColors.TextSecondary,
                                ),
                            ) {
                                Text("Retirar", fontSize = 15.sp)
                            }
                        }
                        // Enabled only while the checkbox is ticked. A click persists true, stores
                        // the returned status, then calls onBack. The state update therefore lands
                        // before the caller navigates away.
                        Button(
                            onClick = {
                                consentStatus = RadarConsentStorage.setAccepted(context, true)
                                onBack()
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(50.dp),
                            enabled = acceptedCheckbox,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = DallaLinColors.LimeGreen,
                                contentColor = DallaLinColors.CardBackgroundDark,
                                disabledContainerColor = DallaLinColors.InputBackground,
                                disabledContentColor = DallaLinColors.TextTertiary,
                            ),
                        ) {
                            Icon(
                                Icons.Outlined.VerifiedUser,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            // The label reflects the stored status, not the checkbox. "Aceptado ·
                            // Volver" shows only when the screen was opened with consent already
                            // saved, or again after a withdraw-then-accept sequence within one
                            // visit.
                            Text(
                                if (consentStatus.accepted) "Aceptado · Volver" else "Estoy de acuerdo",
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(DallaLinColors.DarkBackground, DallaLinColors.NavyPrincipal),
                    ),
                )
                .padding(innerPadding),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The width cap of 760 dp, combined with the parent Box's TopCenter alignment, centres
            // a fixed-width column on wide screens. Narrower screens use the full width.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .widthIn(max = 760.dp),
            ) {
                // The header sits outside the scrolling column, so the title and back control stay
                // fixed while the terms scroll beneath them.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(padding, 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This 40 dp circular surface is the screen's back control. clickable is
                    // applied after size, so the touch target matches the drawn circle.
                    Surface(
                        modifier = Modifier
                            .size(40.dp)
                            .clickable(onClick = onBack),
                        shape = CircleShape,
                        color = Color.White.copy(alpha = 0.06f),
                        border = BorderStroke(1.dp, DallaLinColors.SkyBlue.copy(alpha = 0.25f)),
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Volver",
                            modifier = Modifier.padding(8.dp),
                            tint = Color.White,
                        )
                    }
                    // weight(1f) lets the title and subtitle take the rest of the row beside the
                    // back circle, and long text wraps instead of pushing the circle off screen.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Datos y Términos del Radar",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "Información que compartes y condiciones de uso",
                            color = DallaLinColors.TextSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }

                // The padding modifiers come after verticalScroll, so they pad the scrollable
                // content rather than the viewport. The 24 dp bottom gap therefore appears only at
                // the end of the scroll.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = padding)
                        .padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Receives the live consentStatus state, so withdrawing or accepting in the
                    // bottom bar updates this card in the same frame.
                    ConsentStatusCard(status = consentStatus)

                    // Cards are drawn in list order, which is why the section titles carry their
                    // own numbering.
                    sections.forEach { section ->
                        RadarTermsCard(section)
                    }
                }
            }
        }
    }
}

/**
 * Summarises the current consent state as a tinted card. Accent colour, icon, title and subtitle
 * all switch together on status.accepted.
 */
@Composable
private fun ConsentStatusCard(status: RadarConsentStatus) {
    // Accepted uses lime green with a check icon. Pending uses sky blue with an info icon. The
    // same accent tints the background at 12% and the border at 35%.
    val accent = if (status.accepted) DallaLinColors.LimeGreen else DallaLinColors.SkyBlue
    val icon = if (status.accepted) Icons.Outlined.CheckCircle else Icons.Outlined.Info
    val title = if (status.accepted) "Consentimiento activo" else "Revisión pendiente"
    // When consent is accepted, the subtitle shows the formatted date if formattedDate returns
    // one. On null it falls back to a generic confirmation. Not accepted always shows the review
    // prompt.
    val subtitle = when {
        status.accepted -> {
            val date = status.formattedDate()
            if (date != null) "Aceptado el $date" else "Has aceptado los términos de compartición del radar."
        }
        else -> "Revisa qué datos utiliza DallaLin cuando activas el radar y confirma al final."
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = accent.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.35f)),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = accent)
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = DallaLinColors.TextSecondary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Draws one terms section as a bordered card. The header has an icon tile, title and
 * accent-coloured summary, then a divider, then one row per bullet string.
 */
@Composable
private fun RadarTermsCard(section: RadarTermsSection) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = DallaLinColors.CardBackgroundDark.copy(alpha = 0.92f),
        border = BorderStroke(1.dp, DallaLinColors.SkyBlue.copy(alpha = 0.2f)),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tile is clipped and filled before the border is drawn, using the same 11 dp
                // shape, so the accent outline sits exactly on the rounded edge.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(DallaLinColors.InputBackground)
                        .border(1.dp, section.accent.copy(alpha = 0.3f), RoundedCornerShape(11.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(section.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = section.accent)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = section.title,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = section.summary,
                        color = section.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            HorizontalDivider(color = DallaLinColors.SkyBlue.copy(alpha = 0.14f))
            // An empty bullets list leaves only the header and divider. Each bullet becomes its
            // own row, so spacing between bullets comes from the column's 10 dp arrangement.
            section.bullets.forEach { bullet ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Top alignment keeps the bullet glyph beside the first line of text when a
                    // long bullet wraps onto several lines.
                    Text("•", color = section.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // weight(1f) gives the text the rest of the row after the glyph, so it wraps
                    // inside the card instead of overflowing.
                    Text(
                        text = bullet,
                        modifier = Modifier.weight(1f),
                        color = DallaLinColors.TextSecondary,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
            }
        }
    }
}
