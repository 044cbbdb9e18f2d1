package com.dallalin.app.domain.model

/**
 * Resena individual que un usuario deja sobre otro.
 */
data class UserReview(
    val id: Long = 0,
    /** Usuario que recibe la resena */
    val targetUserId: String,
    /** Usuario que escribe la resena */
    val reviewerId: String,
    val rating: Int,
    val comment: String?,
    val createdAt: String? = null,

    // Datos opcionales del autor de la resena
    val reviewerName: String? = null,
    val reviewerAvatarUrl: String? = null
)
