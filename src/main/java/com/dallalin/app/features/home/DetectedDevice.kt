/*
 * Immutable value describing one device found by a scan, with optional position and profile
 * details.
 */
package com.dallalin.app.features.home

import com.dallalin.app.domain.model.PlanType

/**
 * Distance, coordinates and profile fields default to null when unknown; timestamp defaults to
 * construction time.
 */
data class DetectedDevice(
    val id: String,
    val userId: String,
    val name: String,
    val type: ScanType,
    val distance: Float? = null,
    val angle: Float = 0f,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val profession: String? = null,
    val category: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val avatarUrl: String? = null,
    val planType: PlanType = PlanType.INITIAL
)
