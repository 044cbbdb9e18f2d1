/*
 * The pieces the GPS and Bluetooth radar screens place over their map: compass and range marks, a
 * user marker, the bubble for the selected user, the top bar with search by name or profession,
 * and the status panel with the nearby list. The fixed icons and texts come from
 * RadarComponentsLambdas.
 */
package com.dallalin.app.features.radar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dallalin.app.features.home.DetectedDevice
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shared background for the bubble, the search field, its result rows and the status panel; the
 * top byte 0xE6 makes it about 90% opaque, so the map shows faintly through.
 */
private val PANEL_BG = Color(0xE6101A2A)

/** 850 → "850 m", 1500 → "1.5 km". */
private fun formatDistance(meters: Float): String =
    if (meters >= 1000f) String.format("%.1f km", meters / 1000f) else "${meters.toInt()} m"

/**
 * Compass letters and tick marks on the outer ring the screens draw (45% of the shorter side),
 * a long tick every 90° and a short one every 15°.
 */
@Composable
fun RadarMarkings(accentColor: Color) {
    // The canvas fills its parent, and center and size come from that draw area, so the ring is
    // centred on whatever box the screen places this in.
    Canvas(Modifier.fillMaxSize()) {
        val c = center
        // Example: a 400×800 px area gives maxR = 400 × 0.45 = 180 px, which leaves a 5% margin
        // for the letters drawn outside the ring.
        val maxR = size.minDimension * 0.45f
        // Steps 0, 15, …, 345 give 24 ticks; 360 is excluded so the north tick is not drawn twice.
        for (deg in 0 until 360 step 15) {
            // Canvas angle 0 points right and y grows downward, so subtracting 90° puts 0° at the
            // top: deg 0 gives cos 0 and sin −1, a point straight above the centre, and deg 90
            // points right.
            val a = Math.toRadians(deg.toDouble() - 90.0)
            // Multiples of 90 start 12 dp inside the ring and the rest 5 dp inside; at maxR 180 px
            // and density 2, a long tick runs from 156 to 180 px and a short one from 170 to 180
            // px.
            val inner = maxR - (if (deg % 90 == 0) 12.dp.toPx() else 5.dp.toPx())
            // Each tick runs along the same angle from the inner radius out to the ring, in the
            // accent colour at half opacity.
            drawLine(
                accentColor.copy(alpha = 0.5f),
                Offset(c.x + inner * cos(a).toFloat(), c.y + inner * sin(a).toFloat()),
                Offset(c.x + maxR * cos(a).toFloat(), c.y + maxR * sin(a).toFloat()),
                strokeWidth = 1.dp.toPx()
            )
        }
        // Text is drawn through the platform canvas with an android.graphics.Paint, which is
        // rebuilt on every draw pass.
        val paint = android.graphics.Paint().apply {
            // White at alpha 200 of 255.
            color = android.graphics.Color.argb(200, 255, 255, 255)
            textSize = 12.sp.toPx()
            // CENTER alignment makes the x passed to drawText the middle of the letter.
            textAlign = android.graphics.Paint.Align.CENTER
            isAntiAlias = true
        }
        // Letters sit 12 dp outside the ring, inside the margin left by the 45% radius.
        val labelR = maxR + 12.dp.toPx()
        listOf("N" to 0.0, "E" to 90.0, "S" to 180.0, "O" to 270.0).forEach { (label, deg) ->
            val a = Math.toRadians(deg - 90.0)
            // drawText takes the baseline as y, so adding a third of the text size lowers the
            // glyph until its middle sits close to the computed point.
            drawContext.canvas.nativeCanvas.drawText(
                label,
                c.x + labelR * cos(a).toFloat(),
                c.y + labelR * sin(a).toFloat() + paint.textSize / 3f,
                paint
            )
        }
    }
}

/**
 * Circular avatar used at 44 dp in the marker and 48 dp in the bubble: a 25% accent fill, an
 * accent border, and either a photo or an initial.
 */
@Composable
private fun RadarAvatar(target: DetectedDevice, color: Color, size: Dp, borderWidth: Dp = 2.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.25f))
            .border(borderWidth, color, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // A null, empty or blank URL shows the first letter of the name; an empty name gives an
        // empty string, leaving only the tinted circle.
        if (target.avatarUrl.isNullOrBlank()) {
            Text(target.name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
        } else {
            // The photo is cropped to fill the clipped circle; no placeholder is given, so the
            // tinted background shows until it loads.
            AsyncImage(
                model = target.avatarUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * A 78×80 dp marker: avatar centred at (39, 26) dp, a stem down to the pin point at (39, 58) dp
 * (the point the map reports), and the name under it.
 */
@Composable
fun RadarUserMarker(
    target: DetectedDevice,
    color: Color,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The fixed 78×80 dp size keeps the pin point at the same offset for every marker, and the
    // whole box, name included, takes the tap.
    Column(
        modifier = Modifier.size(78.dp, 80.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 4 dp spacer plus half of the 44 dp avatar puts its centre at 26 dp; changing any
        // height in this column moves the pin point away from 58 dp.
        Spacer(Modifier.height(4.dp))
        // Selection only thickens the border from 2 to 3 dp; the size stays 44 dp, so the layout
        // does not shift.
        RadarAvatar(target, color, 44.dp, if (isSelected) 3.dp else 2.dp)
        // The 2×6 dp stem spans 48 to 54 dp.
        Box(Modifier.size(2.dp, 6.dp).background(color))
        // The 8 dp dot spans 54 to 62 dp, so its centre is the pin point at 58 dp; it turns white
        // when selected.
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (isSelected) Color.White else color))
        // The text has the 18 dp left under the dot, and a long name is cut to one ellipsized line
        // within the 78 dp width.
        Text(
            target.name,
            color = Color.White,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/**
 * Card for the selected user: who they are, how far, their plan, and the profile and chat actions.
 */
@Composable
fun UserRadarBubble(
    target: DetectedDevice,
    color: Color,
    onProfile: () -> Unit,
    onChat: () -> Unit,
    onClose: () -> Unit,
    onRescan: () -> Unit
) {
    // The bubble has a fixed 260 dp width, and its border uses the target's colour at 60% opacity.
    Surface(
        modifier = Modifier.width(260.dp),
        shape = RoundedCornerShape(18.dp),
        color = PANEL_BG,
        border = BorderStroke(1.dp, color.copy(alpha = 0.6f))
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadarAvatar(target, color, 48.dp)
                // Weight 1 gives the name column whatever width the 48 dp avatar and the 28 dp
                // close button leave.
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(target.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The profession line is only composed when it is non-null.
                    target.profession?.let { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp) }
                }
                IconButton(onClick = onClose, modifier = Modifier.size(28.dp), content = RadarComponentsLambdas.closeIconContent)
            }
            Spacer(Modifier.height(8.dp))
            // listOfNotNull drops a missing category or distance, but the plan part is always
            // present; for example, category null and distance 1500 give "1.5 km · Plan " followed
            // by planType's name.
            Text(
                listOfNotNull(target.category, target.distance?.let(::formatDistance), "Plan ${target.planType.name}")
                    .joinToString(" · "),
                color = color,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(12.dp))
            Row {
                // The two buttons each take weight 1, so they split the width left after the 8 dp
                // spacer equally.
                OutlinedButton(onClick = onProfile, modifier = Modifier.weight(1f), border = BorderStroke(1.dp, color)) {
                    Text("Ver perfil", color = Color.White, fontSize = 12.sp)
                }
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = onChat,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = color),
                    content = RadarComponentsLambdas.chatButtonContent16
                )
            }
            // align(End) in the column puts the rescan action at the right edge under the buttons.
            TextButton(onClick = onRescan, modifier = Modifier.align(Alignment.End)) {
                Text("Actualizar", color = color, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Back, title and scan state; the search mode lists the targets whose name or profession contains
 * the text, and picking one selects it.
 */
@Composable
fun RadarTopBar(
    title: String,
    color: Color,
    isScanning: Boolean,
    targets: List<DetectedDevice>,
    onTargetClick: (DetectedDevice) -> Unit,
    onBack: () -> Unit,
    isIncognito: Boolean
) {
    // Search mode and text are held with remember, not rememberSaveable, so they survive
    // recomposition but reset when the bar leaves composition or the configuration changes.
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp)) {
        // The title row and the search field are never shown together.
        if (!searching) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = RadarComponentsLambdas.backIconContent)
                Column(Modifier.weight(1f)) {
                    Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // Incognito takes priority: with isIncognito and isScanning both true, the
                    // subtitle reads "Modo incógnito".
                    Text(
                        when {
                            isIncognito -> "Modo incógnito"
                            isScanning -> "Escaneando..."
                            else -> "En pausa"
                        },
                        color = color,
                        fontSize = 12.sp
                    )
                }
                // Opening search leaves the query as it is; it is already empty, because
                // cancelling and picking a result both clear it.
                IconButton(onClick = { searching = true }, content = RadarComponentsLambdas.searchIconContent)
            }
        } else {
            // The field is sized to the full width and uses the same translucent panel background
            // as the result rows below it.
            TextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = RadarComponentsLambdas.searchPlaceholderText,
                leadingIcon = {
                    IconButton(onClick = { searching = false; query = "" }, content = RadarComponentsLambdas.cancelSearchIcon)
                },
                trailingIcon = {
                    if (query.isNotEmpty()) IconButton(onClick = { query = "" }, content = RadarComponentsLambdas.clearTextIcon)
                },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = PANEL_BG,
                    unfocusedContainerColor = PANEL_BG,
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = color
                )
            )
            // A blank query such as "  " lists no rows at all rather than every target, and a null
            // profession never matches; the query "ana" matches the name "Mariana". A picked row
            // calls onTargetClick before closing search and clearing the text.
            targets.filter {
                query.isNotBlank() &&
                    (it.name.contains(query, ignoreCase = true) || it.profession?.contains(query, ignoreCase = true) == true)
            }.forEach { t ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(PANEL_BG)
                        .clickable { onTargetClick(t); searching = false; query = "" }
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    // The name takes the remaining width, so the profession stays at the right end
                    // of the row.
                    Text(t.name, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    t.profession?.let { Text(it, color = color, fontSize = 12.sp) }
                }
            }
        }
    }
}

/**
 * Scan state and count, the wait for a first location fix, the last error with its dismiss
 * action, and one row per target (tap for the profile, button for a chat).
 */
@Composable
fun RadarStatusPanel(
    color: Color,
    isScanning: Boolean,
    targets: List<DetectedDevice>,
    myLocReady: Boolean,
    errorMessage: String?,
    onClearError: () -> Unit,
    onNavigateToProfile: (String) -> Unit,
    onStartChat: (String) -> Unit
) {
    // The panel spans the full width, and its border uses the colour at 40% opacity, fainter than
    // the bubble's.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = PANEL_BG,
        border = BorderStroke(1.dp, color.copy(alpha = 0.4f))
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot is the accent colour while scanning and grey when stopped.
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (isScanning) color else Color.Gray))
                Spacer(Modifier.width(8.dp))
                Text(
                    if (isScanning) "Escaneando" else "Radar detenido",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The count is the size of the whole list, including targets with no distance.
                Text("${targets.size} cerca", color = color, fontSize = 13.sp)
            }
            // The waiting line is shown alongside the list and does not hide it.
            if (!myLocReady) {
                Text("Esperando ubicación...", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            }
            // Any non-null message gets a row, even an empty one; this panel never hides it
            // itself, so it only goes once the caller passes null after onClearError.
            errorMessage?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = Color(0xFFFF9A9A), fontSize = 12.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = onClearError, modifier = Modifier.size(28.dp), content = RadarComponentsLambdas.closeIconContent)
                }
            }
            // The list grows with its content up to 180 dp and scrolls past that; a plain Column
            // composes every row, even those scrolled out of view.
            Column(Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState())) {
                // A tap on the row text opens the profile by userId, while the button starts a
                // chat with the same userId.
                targets.forEach { t ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onNavigateToProfile(t.userId) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(t.name, color = Color.White, fontSize = 13.sp)
                            // When both profession and distance are null, this line is an empty
                            // text that still takes its height.
                            Text(
                                listOfNotNull(t.profession, t.distance?.let(::formatDistance)).joinToString(" · "),
                                color = Color.White.copy(alpha = 0.6f),
                                fontSize = 11.sp
                            )
                        }
                        // A 28 dp height with no vertical padding keeps the button no taller than
                        // the two text lines beside it.
                        Button(
                            onClick = { onStartChat(t.userId) },
                            modifier = Modifier.height(28.dp),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = color),
                            content = RadarComponentsLambdas.chatButtonContent12
                        )
                    }
                }
            }
        }
    }
}
