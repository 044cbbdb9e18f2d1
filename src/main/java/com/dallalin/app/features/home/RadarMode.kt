/*
 * Closed set of radar states: off, choosing, one ScanType active, or combined.
 */
package com.dallalin.app.features.home

sealed class RadarMode {
    object Inactive : RadarMode()
    object SelectingMode : RadarMode()
    data class Active(val type: ScanType) : RadarMode()
    object Combined : RadarMode()
}
