/*
 * Groups the four rating and review use cases; AppModule.provideRatingUseCases creates all of them
 * over a single RatingRepositoryImpl per call.
 */
package com.dallalin.app.core.di

import com.dallalin.app.domain.usecase.GetRatingUseCase
import com.dallalin.app.domain.usecase.GetReviewsUseCase
import com.dallalin.app.domain.usecase.GetUserReviewForTargetUseCase
import com.dallalin.app.domain.usecase.SubmitReviewUseCase

data class RatingUseCases(
    val getRating: GetRatingUseCase,
    val submitReview: SubmitReviewUseCase,
    val getUserReviewForTarget: GetUserReviewForTargetUseCase,
    val getReviews: GetReviewsUseCase
)
