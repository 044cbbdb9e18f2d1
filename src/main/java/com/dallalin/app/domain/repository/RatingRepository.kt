/*
 * Declares reputation data calls: reading a user's rating and the reviews they received, and
 * submitting a review.
 */
package com.dallalin.app.domain.repository

import com.dallalin.app.domain.model.UserRating
import com.dallalin.app.domain.model.UserReview

/**
 * Contrato de datos para el sistema de reputacion.
 */
interface RatingRepository {
    suspend fun getRatingByUserId(userId: String): Result<UserRating?>
    suspend fun getReviewsForUser(userId: String): Result<List<UserReview>>
    suspend fun submitReview(review: UserReview): Result<Unit>
    /**
     * Takes both the target and the reviewer ids, and the Result holds a nullable review.
     */
    suspend fun getUserReviewForTarget(targetUserId: String, reviewerId: String): Result<UserReview?>
}
