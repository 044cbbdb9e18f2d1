/*
 * Stand-in for Yandex MapKit's ScreenPoint (com.yandex.android:maps.mobile), which is not served
 * here: a position in the map view's pixels.
 */
package com.yandex.mapkit

class ScreenPoint(val x: Float, val y: Float)
