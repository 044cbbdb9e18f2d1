/*
 * Stand-in for Yandex MapKit's geometry Point (com.yandex.android:maps.mobile), which is not
 * served here: a latitude/longitude pair in degrees.
 */
package com.yandex.mapkit.geometry

class Point(val latitude: Double, val longitude: Double)
