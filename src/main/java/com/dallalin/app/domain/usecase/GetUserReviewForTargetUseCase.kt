/*
 * Fetches one reviewer's review of one target user from the rating repository as a Result whose
 * success value may be null, passing the target id first and the reviewer id second.
 */
package com.dallalin.app.domain.usecase

import com.dallalin.app.domain.model.UserReview
import com.dallalin.app.domain.repository.RatingRepository

class GetUserReviewForTargetUseCase(
    private val repository: RatingRepository
) {
    suspend operator fun invoke(targetUserId: String, reviewerId: String): Result<UserReview?> {
        return repository.getUserReviewForTarget(targetUserId, reviewerId)
    }
}
