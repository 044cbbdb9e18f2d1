/*
 * Stand-in for Yandex MapKit's MapView (com.yandex.android:maps.mobile), which is not served here
 * and whose native map engine could not run: a plain view that fills a map background and draws
 * the tile grid of the camera's zoom, placed by the same Web Mercator projection as
 * MapWindow.worldToScreen.
 */
package com.yandex.mapkit.mapview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.yandex.mapkit.map.MapWindow

class MapView(context: Context) : View(context) {
    val mapWindow = MapWindow(this)

    private val gridPaint = Paint().apply { color = 0xFF1B2A3A.toInt(); strokeWidth = 1f }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0xFF0E1824.toInt())
        val tile = mapWindow.worldSize() / Math.pow(2.0, Math.floor(mapWindow.map.cameraPosition.zoom.toDouble()))
        val (cx, cy) = mapWindow.worldPixel(mapWindow.map.cameraPosition.target)
        var x = -((cx - width / 2.0) % tile)
        while (x < width) { canvas.drawLine(x.toFloat(), 0f, x.toFloat(), height.toFloat(), gridPaint); x += tile }
        var y = -((cy - height / 2.0) % tile)
        while (y < height) { canvas.drawLine(0f, y.toFloat(), width.toFloat(), y.toFloat(), gridPaint); y += tile }
    }
}
