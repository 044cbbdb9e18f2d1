/*
 * Shows a full-screen GPS radar for the given profile. It takes a RadarViewModel built for
 * ScanType.GPS and collects its state. Devices without coordinates are given a latitude and
 * longitude around the user's own location. The screen then stacks a Yandex map, an animated pulse
 * canvas, a manually positioned marker overlay, a floating card for the selected device, and a top
 * bar with a status panel. The map writes each marker's screen position into markerPositions, and
 * both the overlay and the card read it. expandedTargetIds holds the group of overlapping markers
 * that is fanned out in a ring. Selection itself lives in the view model, and tapping the
 * background clears both the selection and the fan.
 */
package com.dallalin.app.features.radar

import android.graphics.PointF
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallalin.app.domain.model.PlanType
import com.dallalin.app.features.home.DetectedDevice
import com.dallalin.app.features.home.ScanType
import com.dallalin.app.ui.components.PlanLimitBanner
import com.yandex.mapkit.geometry.Point
import kotlinx.coroutines.delay

private val GPS_COLOR = Color(0xFF00E5FF)
private val GPS_BG    = Color(0xFF05101A)

@Composable
fun GPSRadarScreen(
    profileId: String,
    displayName: String,
    onBack: () -> Unit,
    onNavigateToProfile: (String) -> Unit,
    onStartChat: (String) -> Unit,
    onNavigateToPlanes: () -> Unit = {}
) {
    val context  = LocalContext.current
    // viewModel() returns the instance already stored for this owner, so the factory arguments
    // only matter the first time it is created.
    val vm: RadarViewModel = viewModel(
        factory = RadarViewModelFactory(profileId, displayName, ScanType.GPS, context)
    )
    val uiState by vm.state.collectAsState()
    val density = LocalDensity.current

    // Alerta informativa de plan INITIAL — se muestra solo con ese plan y se oculta a los 5 segundos
    var showPlazoBanner by remember { mutableStateOf(true) }
    // Keyed on planType, so a plan change cancels any pending wait and starts again. The banner is
    // hidden at once for any plan but INITIAL; for INITIAL it stays visible for 5000 ms and is
    // then hidden.
    LaunchedEffect(uiState.planType) {
        showPlazoBanner = uiState.planType == PlanType.INITIAL
        if (showPlazoBanner) {
            delay(5000L)
            showPlazoBanner = false
        }
    }

    // ── Animación de ondas ────────────────────────────────────────────────────
    val transition = rememberInfiniteTransition(label = "gps_radar")
    // Runs linearly from 0 to 1 over 2800 ms and then jumps back to 0; it is the single clock for
    // all four pulse rings.
    val waveProgress by transition.animateFloat(
        initialValue  = 0f,
        targetValue   = 1f,
        animationSpec = infiniteRepeatable(
            animation  = tween(2800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "gps_pulse"
    )

    // ── Estado de posiciones de markers ──────────────────────────────────────
    var markerPositions  by remember { mutableStateOf<Map<String, PointF>>(emptyMap()) }
    // Holds the ids of the overlapping markers currently fanned out. An empty list means none are
    // fanned, and each id's index in the list fixes its angle slot in the ring.
    var expandedTargetIds by remember { mutableStateOf<List<String>>(emptyList()) }
    // Measured pixel size of the marker overlay, used to clamp the card horizontally; it stays
    // zero until the first layout pass.
    var overlaySize      by remember { mutableStateOf(IntSize.Zero) }

    // The click uses no indication, so a tap on empty space silently deselects and collapses the
    // fan. Taps on markers and on the card are handled by their own click handlers.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(GPS_BG)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication        = null
            ) { vm.selectDevice(null); expandedTargetIds = emptyList() },
        contentAlignment = Alignment.TopStart
    ) {
        val targets = uiState.detectedDevices
        val center  = uiState.myLocation
        val sel     = uiState.selectedDevice

        // 1. Mapa (fondo absoluto) – siempre en tree
        val calculatedTargets = remember(targets, center) {
            // Without an own location, targets pass through unchanged, so devices lacking
            // coordinates keep null latitude and longitude.
            if (center == null) targets
            else {
                // Devices that already have both coordinates are kept as they are. The others are
                // placed using angle as a bearing in degrees and distance in metres, and a missing
                // distance counts as 10 m.
                targets.map { t ->
                    if (t.latitude != null && t.longitude != null) t
                    else {
                        // Aproximación plana: desplaza la posición propia según rumbo y distancia en metros
                        val R     = 6371000.0
                        val bear  = Math.toRadians(t.angle.toDouble())
                        val dist  = (t.distance ?: 10f).toDouble()
                        val lat1  = Math.toRadians(center.latitude)
                        // Example: bearing 90° and 100 m at the equator give cos = 0, so dLat = 0,
                        // and dLng = 100 / 6371000 ≈ 1.57e-5 rad ≈ 0.0009°. Dividing by cos(lat1)
                        // widens dLng as the latitude moves away from the equator.
                        val dLat  = Math.cos(bear) * dist / R
                        val dLng  = Math.sin(bear) * dist / (Math.cos(lat1) * R)
                        t.copy(
                            latitude  = Math.toDegrees(lat1 + dLat),
                            longitude = Math.toDegrees(Math.toRadians(center.longitude) + dLng)
                        )
                    }
                }
            }
        }
        val myPoint = center?.let { Point(it.latitude, it.longitude) }

        // The map reports each marker's screen position in pixels, keyed by target id. The
        // callback replaces the whole markerPositions map each time.
        YandexMapComponent(
            modifier        = Modifier.fillMaxSize(),
            myLocation      = myPoint,
            detectedTargets = calculatedTargets,
            selectedTarget  = sel,
            accentColor     = GPS_COLOR,
            onMarkerPositionsChanged = { markerPositions = it }
        )

        // 2. CANVAS — ondas encima del mapa
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val cx       = size.width / 2f
                val cy       = size.height / 2f
                // Ring radius is 45% of the shorter side, so the rings fit in both orientations.
                val maxR     = size.minDimension * 0.45f

                // Halo central
                drawCircle(
                    brush  = Brush.radialGradient(
                        listOf(GPS_COLOR.copy(0.18f), GPS_COLOR.copy(0.06f), Color.Transparent),
                        center = Offset(cx, cy),
                        radius = maxR * 0.42f
                    ),
                    radius = maxR * 0.42f,
                    center = Offset(cx, cy)
                )

                // Cuadrícula de referencia
                for (frac in listOf(0.35f, 0.65f, 1f)) {
                    drawCircle(GPS_COLOR.copy(0.18f), maxR * frac, Offset(cx, cy), style = Stroke(0.8.dp.toPx()))
                }

                // Four rings offset by a quarter cycle each. At phase 0 a ring has radius
                // 0.12·maxR, alpha 0.32 and a 2.4 dp stroke; near phase 1 it reaches maxR with
                // alpha close to 0 and a 1.0 dp stroke. Example: waveProgress 0.8 with i = 1 gives
                // phase 0.05, a ring just leaving the centre. The fill is drawn at 18% of the
                // stroke alpha.
                repeat(4) { i ->
                    val phase   = (waveProgress + i * 0.25f) % 1f
                    val eased   = FastOutSlowInEasing.transform(phase)
                    val radius  = maxR * (0.12f + 0.88f * eased)
                    val alpha   = (1f - phase) * 0.32f
                    val sw      = (2.4f - 1.4f * phase).dp.toPx()
                    drawCircle(GPS_COLOR.copy(alpha = alpha * 0.18f), radius, Offset(cx, cy))
                    drawCircle(GPS_COLOR.copy(alpha = alpha), radius, Offset(cx, cy), style = Stroke(sw))
                }

                drawCircle(GPS_COLOR.copy(0.9f),  7.dp.toPx(), Offset(cx, cy))
                drawCircle(GPS_COLOR.copy(0.28f), 24.dp.toPx(), Offset(cx, cy))
            }

            // 2b. Radar markings — encima del Canvas
            RadarMarkings(accentColor = GPS_COLOR)
        }

        // 3. Marcadores de usuarios — encima de todo con posicionamiento manual
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { overlaySize = it.size },
            contentAlignment = Alignment.TopStart
        ) {
            // Targets the map has not reported a position for are skipped, so they show no overlay
            // marker.
            calculatedTargets.forEach { target ->
                val pos = markerPositions[target.id] ?: return@forEach
                // Shifting by 39 dp centres a 78 dp-wide box on the reported x. The 58 dp shift
                // places the box's top that far above the reported point.
                val xDp = with(density) { (pos.x - 39.dp.toPx()).toDp() }
                val yDp = with(density) { (pos.y - 58.dp.toPx()).toDp() }

                val isExpanded = expandedTargetIds.contains(target.id)
                val myIndex    = expandedTargetIds.indexOf(target.id)
                // Slots are spread evenly around the circle. With three ids, indexes 0, 1 and 2
                // get 0, 2.094 and 4.189 rad. Screen y points down, so positive sine pushes a
                // marker downward.
                val angle      = if (isExpanded) (myIndex * (2.0 * Math.PI / expandedTargetIds.size.coerceAtLeast(1))) else 0.0
                
                // Springs to 68 dp while the marker is part of the fan and back to 0 dp when it
                // leaves. The low damping makes it overshoot.
                val radius by animateDpAsState(
                    targetValue = if (isExpanded) 68.dp else 0.dp,
                    animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
                    label = "radius_${target.id}"
                )

                // Both offsets come from the animated radius, so the marker slides along its ray
                // instead of jumping.
                val offsetX = with(density) { (radius.toPx() * Math.cos(angle)).toFloat().toDp() }
                val offsetY = with(density) { (radius.toPx() * Math.sin(angle)).toFloat().toDp() }

                Box(
                    modifier = Modifier
                        .offset(xDp, yDp)
                        .zIndex(if (sel?.id == target.id) 12f else 2f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Liga
                    if (radius > 0.dp) {
                        Canvas(modifier = Modifier.size(78.dp, 80.dp)) {
                            val cx = 39.dp.toPx()
                            val cy = 26.dp.toPx()
                            val ex = cx + offsetX.toPx()
                            val ey = cy + offsetY.toPx()
                            drawLine(
                                color = GPS_COLOR.copy(alpha = 0.6f),
                                start = Offset(cx, cy),
                                end = Offset(ex, ey),
                                strokeWidth = 2.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
                            )
                            drawCircle(color = GPS_COLOR, radius = 4.dp.toPx(), center = Offset(cx, cy))
                        }
                    }

                    Box(modifier = Modifier.offset(offsetX, offsetY), contentAlignment = Alignment.TopStart) {
                        RadarUserMarker(
                            target     = target,
                            color      = GPS_COLOR,
                            isSelected = sel?.id == target.id,
                            onClick    = {
                                val currentPos = markerPositions[target.id]
                                val overlapping = calculatedTargets.filter { other ->
                                    val otherPos = markerPositions[other.id]
                                    // The group holds every target whose reported position lies
                                    // within 45 dp of the tapped one, including itself at distance
                                    // 0. Undisplaced positions are used, so fanning does not
                                    // change the group.
                                    currentPos != null && otherPos != null &&
                                    Math.hypot((currentPos.x - otherPos.x).toDouble(), (currentPos.y - otherPos.y).toDouble()).toFloat() < with(density) { 45.dp.toPx() }
                                }
                                if (overlapping.size > 1 && !expandedTargetIds.contains(target.id)) {
                                    expandedTargetIds = overlapping.map { it.id }
                                } else {
                                    vm.selectDevice(target)
                                }
                            }
                        )
                    }
                }
            }

            // Tarjeta flotante junto al seleccionado (arriba si cabe, si no debajo)
            sel?.let { selected ->
                markerPositions[selected.id]?.let { pos ->
                    var cardSize by remember(selected.id) { mutableStateOf(IntSize.Zero) }
                    // Follows the marker's slot but uses the final 68 dp rather than the animated
                    // radius, so the card aims at where the marker will settle.
                    val angleBubble = if (expandedTargetIds.contains(selected.id)) {
                        val myIndex = expandedTargetIds.indexOf(selected.id)
                        myIndex * (2.0 * Math.PI / expandedTargetIds.size.coerceAtLeast(1))
                    } else 0.0
                    
                    val radiusVal = if (expandedTargetIds.contains(selected.id)) 68.dp else 0.dp
                    val bOffX = with(density) { (radiusVal.toPx() * Math.cos(angleBubble)).toFloat() }
                    val bOffY = with(density) { (radiusVal.toPx() * Math.sin(angleBubble)).toFloat() }

                    // Before the first measurement, 260×240 dp stands in for the card's size.
                    val width = if (cardSize.width > 0) cardSize.width.toFloat() else with(density) { 260.dp.toPx() }
                    val height = if (cardSize.height > 0) cardSize.height.toFloat() else with(density) { 240.dp.toPx() }

                    val horizontalMargin = with(density) { 16.dp.toPx() }
                    // Keeping maxX at least as large as the margin gives coerceIn a valid range
                    // even when the card is wider than the overlay or overlaySize is still zero.
                    // With an empty range, coerceIn would throw.
                    val maxX = (overlaySize.width - width - horizontalMargin).coerceAtLeast(horizontalMargin)
                    // Example at density 3: overlay 1080 px, card 700 px and margin 48 px give
                    // maxX 332. A marker at x 100 gives rawLeft −250, which is clamped to 48.
                    val rawLeft = pos.x + bOffX - width / 2f
                    val safeLeft = rawLeft.coerceIn(horizontalMargin, maxX)
                    
                    val verticalMargin = with(density) { 14.dp.toPx() }
                    val desiredTop = pos.y + bOffY - height - verticalMargin
                    val belowTop = pos.y + bOffY + with(density) { 62.dp.toPx() }

                    // The card goes above the marker only if its top stays more than 84 dp from
                    // the overlay's top; otherwise it goes 62 dp below. Example at density 3:
                    // pos.y 600 and height 720 give desiredTop −162, below the 252 px limit, so
                    // belowTop (786) is used.
                    val finalTop = if (desiredTop > with(density) { 84.dp.toPx() }) desiredTop else belowTop

                    AnimatedVisibility(
                        visible  = true,
                        modifier = Modifier
                            .offset(with(density) { safeLeft.toDp() }, with(density) { finalTop.toDp() })
                            .zIndex(30f)
                            .onGloballyPositioned { coords -> cardSize = coords.size },
                        enter = fadeIn() + scaleIn(initialScale = 0.94f),
                        exit  = fadeOut() + scaleOut(targetScale = 0.96f)
                    ) {
                        UserRadarBubble(
                            target     = selected,
                            color      = GPS_COLOR,
                            onProfile = { onNavigateToProfile(selected.userId) },
                            onChat    = { onStartChat(selected.userId) },
                            onClose    = { vm.selectDevice(null); expandedTargetIds = emptyList() },
                            onRescan  = { vm.selectDevice(selected) }
                        )
                    }
                }
            }
        }

        // 4. UI overlay
        Column(
            modifier            = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            RadarTopBar(
                title     = "Radar GPS",
                color     = GPS_COLOR,
                isScanning = uiState.isScanning,
                targets    = calculatedTargets,
                onTargetClick = { vm.selectDevice(it) },
                onBack     = { vm.stopScan(); onBack() },
                isIncognito = uiState.isIncognito
            )

            // Banner informativo de plan INITIAL (desaparece en 5 segundos)
            if (showPlazoBanner && uiState.planType == PlanType.INITIAL) {
                PlanLimitBanner(
                    message      = "Tu pin solo se ve a 1 km. Mejora tu plan para mayor alcance",
                    onActionClick = onNavigateToPlanes,
                    modifier     = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                )
            }

            // Takes all the free height, which pushes the status panel to the bottom edge.
            Spacer(Modifier.weight(1f))

            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 24.dp)
                    .navigationBarsPadding(),
                contentAlignment = Alignment.TopStart
            ) {
                RadarStatusPanel(
                    color        = GPS_COLOR,
                    isScanning   = uiState.isScanning,
                    targets      = calculatedTargets,
                    myLocReady   = center != null,
                    errorMessage = uiState.errorMessage,
                    onClearError = vm::clearError,
                    onNavigateToProfile = onNavigateToProfile,
                    onStartChat  = onStartChat
                )
            }
        }
    }
}
