/*
 * Fetches one user's rating as a Result, and even a successful Result may hold null, which callers
 * must handle.
 */
package com.dallalin.app.domain.usecase

import com.dallalin.app.domain.model.UserRating
import com.dallalin.app.domain.repository.RatingRepository

class GetRatingUseCase(
    private val repository: RatingRepository
) {
    suspend operator fun invoke(userId: String): Result<UserRating?> {
        return repository.getRatingByUserId(userId)
    }
}
