/*
 * Renders the Bluetooth radar: a map of detected devices, an animated radar canvas, tappable
 * markers that fan out when they overlap, a bubble for the selected device, and a top bar and
 * status panel. State comes from a RadarViewModel created for the BLUETOOTH scan type. Devices
 * missing coordinates get a position computed from the user's location, distance and angle. The
 * map reports each device's screen point into devicePositions, and both the marker layer and the
 * bubble layer read it. Expanded (fanned) ids and the measured overlay size are local state shared
 * by those two layers.
 */
package com.dallalin.app.features.radar

import android.graphics.PointF
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.ui.zIndex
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallalin.app.domain.model.PlanType
import com.dallalin.app.features.home.DetectedDevice
import com.dallalin.app.features.home.ScanType
import com.dallalin.app.ui.components.PlanLimitBanner
import com.yandex.mapkit.geometry.Point
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Accent colour used by the canvas rings, markers, connector lines, bubble, top bar and status
 * panel, so changing it restyles the whole screen.
 */
private val BLE_COLOR = Color(0xFF00FF88)
private val BLE_BG = Color(0xFF05101A)

@Composable
fun BluetoothRadarScreen(
    profileId: String,
    displayName: String,
    onBack: () -> Unit,
    onNavigateToProfile: (String) -> Unit,
    onStartChat: (String) -> Unit,
    onNavigateToPlanes: () -> Unit = {}
) {
    val context = LocalContext.current
    // The factory only takes effect when the ViewModel is first created for this owner, so later
    // recompositions reuse the same instance and scan.
    val viewModel: RadarViewModel = viewModel(factory = RadarViewModelFactory(profileId, displayName, ScanType.BLUETOOTH, context))
    val state by viewModel.state.collectAsState()
    val density = LocalDensity.current

    // Plan alert: show 5 seconds for INITIAL only
    var showPlanAlert by remember { mutableStateOf(true) }
    // Keyed on planType, so the effect restarts whenever the plan changes; any plan other than
    // INITIAL hides the banner at once.
    LaunchedEffect(state.planType) {
        showPlanAlert = state.planType == PlanType.INITIAL
        if (showPlanAlert) {
            delay(5000)
            showPlanAlert = false
        }
    }

    val inf = rememberInfiniteTransition(label = "ble_radar")
    // Progress value that runs linearly from 0 to 1 every 2800 ms and then jumps back to 0; it
    // drives the four pulse rings below.
    val pulse by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(2800, easing = LinearEasing), RepeatMode.Restart), label = "ble_pulse")
    // Screen pixel point per device id, replaced wholesale by the map's callback; devices missing
    // from it are not drawn.
    var devicePositions by remember { mutableStateOf<Map<String, PointF>>(emptyMap()) }
    // Ids currently fanned out around a cluster; the list order sets each marker's slot on the
    // circle.
    var expandedDevices by remember { mutableStateOf<List<String>>(emptyList()) }
    var overlaySize by remember { mutableStateOf(IntSize.Zero) }

    Box(
        Modifier.fillMaxSize().background(BLE_BG).clickable(remember { MutableInteractionSource() }, null) { viewModel.selectDevice(null); expandedDevices = emptyList() },
        contentAlignment = Alignment.TopStart
    ) {
        // ── Layer 1: MAP ──────────────────────────────────────────────────
        val myLoc = state.myLocation
        // Recomputed only when the device list or the user's location changes. With no location
        // the raw list is passed through, and devices without coordinates then get no map
        // position.
        val devicesWithLoc = remember(state.detectedDevices, myLoc) {
            myLoc?.let { loc ->
                state.detectedDevices.map { device ->
                    if (device.latitude == null || device.longitude == null) {
                        // Place devices without coordinates at their estimated distance and angle from the user
                        val earthRadius = 6371000.0
                        // The angle is taken in degrees, with 0 meaning north (cos feeds latitude)
                        // and 90 meaning east.
                        val radAngle = Math.toRadians(device.angle.toDouble())
                        // A missing distance falls back to 10 metres.
                        val distance = (device.distance ?: 10f).toDouble()
                        val dLat = (Math.cos(radAngle) * distance) / earthRadius
                        // Flat-earth offset. For example, angle 90 and 10 m at the equator gives
                        // dLat 0 and dLon 10/6371000 ≈ 1.57e-6 rad, about 0.00009 degrees east.
                        val dLon = (Math.sin(radAngle) * distance) / (earthRadius * Math.cos(Math.toRadians(loc.latitude)))
                        val lat = Math.toDegrees(Math.toRadians(loc.latitude) + dLat)
                        val lon = Math.toDegrees(Math.toRadians(loc.longitude) + dLon)
                        device.copy(latitude = lat, longitude = lon)
                    } else {
                        device
                    }
                }
            } ?: state.detectedDevices
        }
        
        // The selected device is passed so the map can reflect it, and every position report
        // overwrites devicePositions.
        YandexMapComponent(Modifier.fillMaxSize(), myLoc?.let { Point(it.latitude, it.longitude) }, devicesWithLoc, state.selectedDevice, BLE_COLOR, onMarkerPositionsChanged = { devicePositions = it })

        // ── Layer 1.5: Canvas Radar Effects ───────────────────────────────
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                val c = this.center
                // The radius is 45% of the shorter side, so a 400x800 canvas gives maxR = 180.
                val maxR = size.width.coerceAtMost(size.height) * 0.45f

                // Background glow
                drawCircle(Brush.radialGradient(listOf(BLE_COLOR.copy(.18f), BLE_COLOR.copy(.06f), Color.Transparent), c, maxR * 0.42f), radius = maxR * 0.42f, center = c)

                // Three static range rings at 35%, 65% and full radius.
                listOf(0.35f, 0.65f, 1f).forEach { f -> drawCircle(BLE_COLOR.copy(.18f), radius = maxR * f, center = c, style = Stroke(width = 0.8.dp.toPx())) }

                // Four rings a quarter cycle apart. At t=0 a ring sits at 12% of maxR with alpha
                // 0.32 and a 2.4dp stroke. At t=0.5 it has alpha 0.16 and a 1.7dp stroke. At t=1
                // it reaches maxR fully transparent.
                repeat(4) { i ->
                    val t = ((pulse + i * 0.25f) % 1f)
                    val r = maxR * (FastOutSlowInEasing.transform(t) * 0.88f + 0.12f)
                    val a = (1f - t) * 0.32f
                    drawCircle(BLE_COLOR.copy(a * 0.18f), radius = r, center = c)
                    drawCircle(BLE_COLOR.copy(a), radius = r, center = c, style = Stroke(width = (2.4f - 1.4f * t).dp.toPx()))
                }

                // Center dot
                drawCircle(BLE_COLOR.copy(0.9f), radius = 7.dp.toPx(), center = c)
            }
            RadarMarkings(BLE_COLOR)
        }

        // ── Layer 2: User markers, fanned out when overlapping ────────────────
        Box(Modifier.fillMaxSize().onGloballyPositioned { overlaySize = it.size }, contentAlignment = Alignment.TopStart) {
            // A device is skipped until the map has reported a screen point for it.
            devicesWithLoc.forEach { device ->
                val pt = devicePositions[device.id] ?: return@forEach
                // Shift from the marker anchor to the box's top-left corner
                val xDp = with(density) { (pt.x - 39.dp.toPx()).toDp() }
                val yDp = with(density) { (pt.y - 58.dp.toPx()).toDp() }
                
                val isExpanded = expandedDevices.contains(device.id)
                val indexInExpanded = expandedDevices.indexOf(device.id)
                // Expanded markers share a circle evenly. With three, index 0 sits at 0 rad (to
                // the right), index 1 at 120 degrees and index 2 at 240 degrees. Screen y points
                // down, so 120 degrees is below-left.
                val angleInRad = if (isExpanded) indexInExpanded * (2 * PI / expandedDevices.size.coerceAtLeast(1)) else 0.0
                // The radius springs between 0 and 68dp. The underdamped ratio of 0.5 gives a
                // visible overshoot when a cluster opens or closes.
                val radiusDp = if (isExpanded) 68.dp else 0.dp
                val animatedRadiusDp by animateDpAsState(
                    targetValue = radiusDp,
                    animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
                    label = "radius_${device.id}"
                )
                val targetOffXDp = with(density) { (cos(angleInRad) * animatedRadiusDp.toPx()).toFloat().toDp() }
                val targetOffYDp = with(density) { (sin(angleInRad) * animatedRadiusDp.toPx()).toFloat().toDp() }
                
                Box(
                    modifier = Modifier
                        .offset(xDp, yDp)
                        .zIndex(if (state.selectedDevice?.id == device.id) 12f else 2f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The dashed connector is drawn only while the animated radius is above zero,
                    // so it stays visible through the collapse animation until the spring settles.
                    if (animatedRadiusDp > 0.dp) {
                        Canvas(Modifier.size(78.dp, 80.dp)) {
                            // The connector starts at (39dp, 26dp) inside the marker box and ends
                            // at the same point shifted by the fan offset.
                            val ptMarker = Offset(39.dp.toPx(), 26.dp.toPx())
                            val targetPt = Offset(ptMarker.x + targetOffXDp.toPx(), ptMarker.y + targetOffYDp.toPx())
                            drawLine(
                                color = BLE_COLOR.copy(alpha = 0.6f),
                                start = ptMarker,
                                end = targetPt,
                                strokeWidth = 2.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))
                            )
                            drawCircle(
                                color = BLE_COLOR,
                                radius = 4.dp.toPx(),
                                center = ptMarker
                            )
                        }
                    }
                    
                    Box(
                        modifier = Modifier.offset(targetOffXDp, targetOffYDp)
                    ) {
                        RadarUserMarker(device, BLE_COLOR, state.selectedDevice?.id == device.id, onClick = {
                            // Find markers overlapping this one on screen
                            val currentPt = devicePositions[device.id]
                            val nearby = devicesWithLoc.filter { other ->
                                val otherPt = devicePositions[other.id]
                                if (currentPt != null && otherPt != null) {
                                    val dist = Math.hypot((currentPt.x - otherPt.x).toDouble(), (currentPt.y - otherPt.y).toDouble()).toFloat()
                                    dist < with(density) { 45.dp.toPx() }
                                } else false
                            }
                            if (nearby.size > 1 && !expandedDevices.contains(device.id)) {
                                expandedDevices = nearby.map { it.id }
                            } else {
                                viewModel.selectDevice(device)
                            }
                        })
                    }
                }
            }
            
            // ── Layer 3: Bubble for the selected device ────────────────────────────────────
            state.selectedDevice?.let { selectedSnapshot ->
                val latest = devicesWithLoc.find { it.id == selectedSnapshot.id } ?: selectedSnapshot
                devicePositions[latest.id]?.let { pt ->
                    // Measured bubble size, with a fallback estimate until it is measured
                    var popupSize by remember(latest.id) { mutableStateOf(IntSize.Zero) }
                    val marginPx = with(density) { 16.dp.toPx() } // margins
                    val safeGapPx = with(density) { 14.dp.toPx() } // gap between bubble and marker
                    val popupW = if (popupSize.width > 0) popupSize.width.toFloat() else with(density) { 260.dp.toPx() }
                    val popupH = if (popupSize.height > 0) popupSize.height.toFloat() else with(density) { 240.dp.toPx() }

                    val isExpanded = expandedDevices.contains(latest.id)
                    val indexInExpanded = expandedDevices.indexOf(latest.id)
                    val angleInRad = if (isExpanded) indexInExpanded * (2 * PI / expandedDevices.size.coerceAtLeast(1)) else 0.0
                    val radiusDp = if (isExpanded) 68.dp else 0.dp
                    // These use the target radius, not the animated one, so the bubble moves to
                    // the marker's final fan slot immediately.
                    val pxOffX = with(density) { (cos(angleInRad) * radiusDp.toPx()).toFloat() }
                    val pxOffY = with(density) { (sin(angleInRad) * radiusDp.toPx()).toFloat() }
                    
                    val minLeft = marginPx
                    // Clamping maxLeft to at least minLeft keeps coerceIn from throwing when the
                    // bubble is wider than the overlay. For example, with a 1080px overlay, a
                    // 780px bubble and a 48px margin, maxLeft is 252, so a marker at x=900
                    // (desired 510) is pinned to 252.
                    val maxLeft = (overlaySize.width - popupW - marginPx).coerceAtLeast(minLeft)
                    val desiredLeft = pt.x + pxOffX - popupW / 2f
                    val tx = desiredLeft.coerceIn(minLeft, maxLeft)

                    val desiredAbove = pt.y + pxOffY - popupH - safeGapPx
                    val desiredBelow = pt.y + pxOffY + with(density) { 62.dp.toPx() } // approx anchor height
                    // The bubble goes above the marker only if its top would stay more than 84dp
                    // from the top of the overlay. Otherwise it is placed 62dp below the marker's
                    // point.
                    val showAbove = desiredAbove > with(density) { 84.dp.toPx() }
                    val ty = if (showAbove) desiredAbove else desiredBelow
                    // visible is always true, so the enter animation plays when this block enters
                    // composition. The measured size written here feeds popupW and popupH on the
                    // next pass.
                    AnimatedVisibility(visible = true, modifier = Modifier.offset(with(density) { tx.toDp() }, with(density) { ty.toDp() }).zIndex(30f).onGloballyPositioned { popupSize = it.size },
                        enter = fadeIn() + scaleIn(initialScale = 0.94f),
                        exit = fadeOut() + scaleOut(targetScale = 0.96f)) {
                        // Closing clears both the selection and the fan-out. Retry reselects the
                        // same device through the ViewModel.
                        UserRadarBubble(latest, BLE_COLOR, { onNavigateToProfile(latest.userId) }, { onStartChat(latest.userId) }, { viewModel.selectDevice(null); expandedDevices = emptyList() }, onRescan = { viewModel.selectDevice(latest) })
                    }
                }
            }
        }

        // ── UI overlay ──────────────────────────────────────────────────
        Column(Modifier.fillMaxSize()) {
            // Picking a device from the top bar selects it directly, without fanning. Back stops
            // the scan before leaving the screen.
            RadarTopBar("Radar Bluetooth", BLE_COLOR, state.isScanning, state.detectedDevices, { viewModel.selectDevice(it) }, { viewModel.stopScan(); onBack() }, state.isIncognito)

            // Plan alert banner (5s, INITIAL only)
            if (showPlanAlert && state.planType == PlanType.INITIAL) {
                PlanLimitBanner(
                    message = "Tu pin solo se ve a 1 km. Mejora tu plan para mayor alcance",
                    onActionClick = onNavigateToPlanes,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                )
            }

            // The weighted spacer pushes the status panel to the bottom, clear of the navigation
            // bar.
            Spacer(Modifier.weight(1f))
            Box(Modifier.padding(horizontal = 16.dp, vertical = 24.dp).navigationBarsPadding(), contentAlignment = Alignment.TopStart) {
                // Receives whether a location fix exists and the current error, with clearError
                // passed as the dismiss action.
                RadarStatusPanel(BLE_COLOR, state.isScanning, state.detectedDevices, state.myLocation != null, state.errorMessage, viewModel::clearError, onNavigateToProfile, onStartChat)
            }
        }
    }
}
