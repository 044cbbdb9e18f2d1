/*
 * Shows the map under a radar screen, centred on the user's own location (or, before a fix, on the
 * first target with coordinates), and reports where each target with coordinates falls on screen,
 * in pixels keyed by target id, so the screen can draw its own markers there. Targets without
 * coordinates are not reported.
 */
package com.dallalin.app.features.radar

import android.graphics.PointF
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import com.dallalin.app.features.home.DetectedDevice
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.mapview.MapView

// Zoom 15 shows about a kilometre across a phone screen, the INITIAL plan's range.
private const val RADAR_ZOOM = 15f

@Composable
fun YandexMapComponent(
    modifier: Modifier = Modifier,
    myLocation: Point?,
    detectedTargets: List<DetectedDevice>,
    selectedTarget: DetectedDevice?,
    accentColor: Color,
    onMarkerPositionsChanged: (Map<String, PointF>) -> Unit
) {
    // The projection needs the laid-out size, so positions are reported again once it is known.
    var size by remember { mutableStateOf(IntSize.Zero) }
    AndroidView(
        factory = { MapView(it) },
        modifier = modifier.onSizeChanged { size = it },
        update = { mapView ->
            val center = myLocation ?: detectedTargets.firstOrNull { it.latitude != null && it.longitude != null }
                ?.let { Point(it.latitude!!, it.longitude!!) }
            if (center == null || size == IntSize.Zero) return@AndroidView
            mapView.mapWindow.map.move(CameraPosition(center, RADAR_ZOOM, 0f, 0f))
            onMarkerPositionsChanged(
                detectedTargets.mapNotNull { t ->
                    val lat = t.latitude ?: return@mapNotNull null
                    val lon = t.longitude ?: return@mapNotNull null
                    mapView.mapWindow.worldToScreen(Point(lat, lon))?.let { t.id to PointF(it.x, it.y) }
                }.toMap()
            )
        }
    )
}
