/*
 * Immutable flags for Bluetooth and location grants and for Bluetooth or GPS still needing
 * enabling, all defaulting to false.
 */
package com.dallalin.app.features.home

data class RadarPermissionState(
    val bluetoothGranted: Boolean = false,
    val locationGranted: Boolean = false,
    val needsBluetoothEnable: Boolean = false,
    val needsGPSEnable: Boolean = false
)
