/*
 * Submits a user review by passing it unchanged to the rating repository and returning its Result.
 */
package com.dallalin.app.domain.usecase

import com.dallalin.app.domain.model.UserReview
import com.dallalin.app.domain.repository.RatingRepository

class SubmitReviewUseCase(private val repository: RatingRepository) {
    suspend operator fun invoke(review: UserReview): Result<Unit> {
        return repository.submitReview(review)
    }
}
