/*
 * Pairs a user id with an average score and its vote count.
 */
package com.dallalin.app.domain.model

data class UserRating(
    val userId: String,
    val averageScore: Float,
    val votesCount: Int
)
