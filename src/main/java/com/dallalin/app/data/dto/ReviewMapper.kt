/*
 * Converts a decoded review into the domain UserReview.
 */
@file:JvmName("ReviewMapper")

package com.dallalin.app.data.dto

import com.dallalin.app.domain.model.UserReview

fun ReviewDTO.toDomain(): UserReview {
    // A null id becomes 0L, so a review decoded without id_resena gets id 0; every other field is
    // copied as-is.
    return UserReview(
        id = this.id ?: 0L,
        targetUserId = this.targetUserId,
        reviewerId = this.reviewerId,
        rating = this.rating,
        comment = this.comment,
        createdAt = this.createdAt
    )
}
