/*
 * Holds one review, decoded by kotlinx.serialization, with Spanish JSON keys mapped to English
 * property names.
 */
package com.dallalin.app.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id, comment and createdAt may be absent from the JSON and then become null; the other three keys
 * are required.
 */
@Serializable
data class ReviewDTO(
    @SerialName("id_resena") val id: Long? = null,
    @SerialName("id_usuario_valorado") val targetUserId: String,
    @SerialName("id_usuario_revisor") val reviewerId: String,
    @SerialName("calificacion") val rating: Int,
    @SerialName("comentario") val comment: String? = null,
    @SerialName("fecha_creacion") val createdAt: String? = null
)
