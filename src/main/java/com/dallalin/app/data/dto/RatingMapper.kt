/*
 * Converts a decoded rating into the domain UserRating, copying each field unchanged.
 */
@file:JvmName("RatingMapper")

package com.dallalin.app.data.dto

import com.dallalin.app.domain.model.UserRating

fun RatingDTO.toDomain(): UserRating {
    return UserRating(
        userId = this.userId,
        averageScore = this.averageScore,
        votesCount = this.votesCount
    )
}
