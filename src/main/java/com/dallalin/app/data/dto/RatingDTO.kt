/*
 * Holds a user's aggregated rating, decoded by kotlinx.serialization from Spanish JSON keys.
 */
package com.dallalin.app.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so each of the three keys must be present or decoding fails.
 */
@Serializable
data class RatingDTO(
    @SerialName("id_usuario") val userId: String,
    @SerialName("puntuacion_promedio") val averageScore: Float,
    @SerialName("cantidad_votos") val votesCount: Int
)
