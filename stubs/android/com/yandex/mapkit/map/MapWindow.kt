/*
 * Stand-in for Yandex MapKit's camera and map window (com.yandex.android:maps.mobile), which is not
 * served here and whose native map engine could not run: only CameraPosition, Map.move and
 * MapWindow.worldToScreen. Points are projected with Web Mercator at the camera's zoom, 256 px
 * tiles scaled by the screen density, the camera target at the centre of the view (azimuth and
 * tilt are kept but not applied).
 */
package com.yandex.mapkit.map

import com.yandex.mapkit.ScreenPoint
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.mapview.MapView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)

class Map internal constructor(private val view: MapView) {
    var cameraPosition = CameraPosition(Point(0.0, 0.0), 0f, 0f, 0f)
        private set

    fun move(position: CameraPosition) {
        cameraPosition = position
        view.invalidate()
    }
}

class MapWindow internal constructor(private val view: MapView) {
    val map = Map(view)

    fun width(): Int = view.width
    fun height(): Int = view.height

    /** World size in pixels at the camera's zoom. */
    internal fun worldSize(): Double = 256.0 * view.resources.displayMetrics.density * 2.0.pow(map.cameraPosition.zoom.toDouble())

    /** Web Mercator: longitude maps linearly to x, latitude through ln(tan φ + sec φ) to y. */
    internal fun worldPixel(point: Point): Pair<Double, Double> {
        val size = worldSize()
        val phi = Math.toRadians(point.latitude)
        val x = (point.longitude + 180.0) / 360.0 * size
        val y = (1.0 - ln(tan(phi) + 1.0 / cos(phi)) / PI) / 2.0 * size
        return x to y
    }

    fun worldToScreen(worldPoint: Point): ScreenPoint? {
        val (cx, cy) = worldPixel(map.cameraPosition.target)
        val (x, y) = worldPixel(worldPoint)
        return ScreenPoint((x - cx + width() / 2.0).toFloat(), (y - cy + height() / 2.0).toFloat())
    }
}
