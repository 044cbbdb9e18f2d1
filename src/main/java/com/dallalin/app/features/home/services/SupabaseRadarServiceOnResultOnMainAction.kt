/*
 * Pairs a device list with its callback so that a coroutine can deliver the list later.
 */
package com.dallalin.app.features.home.services

import com.dallalin.app.features.home.DetectedDevice
import kotlinx.coroutines.CoroutineScope

internal class SupabaseRadarServiceOnResultOnMainAction(
    private val onResult: (List<DetectedDevice>) -> Unit,
    private val devices: List<DetectedDevice>
) {
    /**
     * Repeated calls deliver the same stored list again.
     */
    operator fun invoke(scope: CoroutineScope) {
        onResult(devices)
    }
}
