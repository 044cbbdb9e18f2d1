/*
 * Returns the rating repository's Result holding one user's list of reviews, unchanged, for the
 * caller to unwrap.
 */
package com.dallalin.app.domain.usecase

import com.dallalin.app.domain.model.UserReview
import com.dallalin.app.domain.repository.RatingRepository

class GetReviewsUseCase(
    private val repository: RatingRepository
) {
    suspend operator fun invoke(userId: String): Result<List<UserReview>> {
        return repository.getReviewsForUser(userId)
    }
}
