/*
 * Immutable snapshot of the radar screen: scan status, incognito flag, found devices, own
 * location, error text, scan mode, current selection and plan tier.
 */
package com.dallalin.app.features.radar

import android.location.Location
import com.dallalin.app.domain.model.PlanType
import com.dallalin.app.features.home.DetectedDevice
import com.dallalin.app.features.home.ScanType

/**
 * Defaults describe an idle screen with no devices, location or error, GPS mode and the initial
 * plan; as a data class, it is changed by copy() into a new instance.
 */
data class RadarScreenState(
    val isScanning: Boolean = false,
    val isIncognito: Boolean = false,
    val detectedDevices: List<DetectedDevice> = emptyList(),
    val myLocation: Location? = null,
    val errorMessage: String? = null,
    val scanType: ScanType = ScanType.GPS,
    /** Dispositivo seleccionado (null = ninguno). */
    val selectedDevice: DetectedDevice? = null,
    val planType: PlanType = PlanType.INITIAL
)
