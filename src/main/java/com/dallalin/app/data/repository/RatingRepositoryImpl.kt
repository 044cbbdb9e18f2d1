/*
 * Reads and writes user ratings and reviews in Supabase Postgrest tables, and wraps every outcome
 * in a Result instead of letting errors propagate. Each method takes the shared client from
 * SupabaseProvider, runs its query and maps the DTO rows to domain models. The lookup methods keep
 * only the first matching row and return success with null when there is none. getReviewsForUser
 * makes two requests, for reviews and then reviewer profiles, and joins them in memory.
 */
package com.dallalin.app.data.repository

import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.dto.RatingDTO
import com.dallalin.app.data.dto.ReviewDTO
import com.dallalin.app.data.dto.toDomain
import com.dallalin.app.domain.model.UserRating
import com.dallalin.app.domain.model.UserReview
import com.dallalin.app.domain.repository.RatingRepository
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

class RatingRepositoryImpl : RatingRepository {

    /**
     * Zero rows for the user give success with null, not a failure.
     */
    override suspend fun getRatingByUserId(userId: String): Result<UserRating?> = try {
        val client = SupabaseProvider.client
        val rating = client.postgrest
            .from("valoracion")
            .select {
                filter { eq("id_usuario", userId) }
            }
            .decodeList<RatingDTO>()
            .firstOrNull()

        Result.success(rating?.toDomain())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    override suspend fun submitReview(review: UserReview): Result<Unit> = try {
        val client = SupabaseProvider.client
        // Only the target, reviewer, rating and comment are set here; id and creation time are not
        // set.
        val reviewDTO = ReviewDTO(
            targetUserId = review.targetUserId,
            reviewerId = review.reviewerId,
            rating = review.rating,
            comment = review.comment
        )

        client.postgrest
            .from("resena")
            .insert(listOf(reviewDTO))

        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }

    override suspend fun getUserReviewForTarget(
        targetUserId: String,
        reviewerId: String
    ): Result<UserReview?> = try {
        val client = SupabaseProvider.client
        val dto = client.postgrest
            .from("resena")
            .select {
                // Both conditions must match, so this finds the review one reviewer wrote about
                // one target; if several match, the first returned wins.
                filter {
                    eq("id_usuario_valorado", targetUserId)
                    eq("id_usuario_revisor", reviewerId)
                }
            }
            .decodeList<ReviewDTO>()
            .firstOrNull()

        Result.success(dto?.toDomain())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    override suspend fun getReviewsForUser(userId: String): Result<List<UserReview>> = try {
        val client = SupabaseProvider.client

        val rawReviews = client.postgrest
            .from("resena")
            .select {
                filter {
                    eq("id_usuario_valorado", userId)
                    eq("estado", "activo")
                }
                // Newest reviews come first.
                order(column = "fecha_creacion", order = Order.DESCENDING)
            }
            .decodeList<ReviewDTO>()

        // The early return also keeps the or filter below from being built with no conditions.
        if (rawReviews.isEmpty()) return Result.success(emptyList())

        // Reviewer profiles are optional: if loading them fails, reviews are returned without them
        val reviewerIds = rawReviews.map { it.reviewerId }.distinct()
        val reviewerProfiles: Map<String, ReviewerProfileDTO> = try {
            client.postgrest
                .from("profiles")
                .select {
                    filter {
                        or {
                            // One equality per distinct reviewer id, joined by OR, so one request
                            // fetches every profile; five reviews by two people give two
                            // conditions.
                            reviewerIds.forEach { eq("user_id", it) }
                        }
                    }
                }
                .decodeList<ReviewerProfileDTO>()
                .associateBy { it.userId }
        } catch (e: Exception) {
            emptyMap()
        }

        val enriched = rawReviews.map { dto ->
            val profile = reviewerProfiles[dto.reviewerId]
            UserReview(
                id = dto.id ?: 0L,
                targetUserId = dto.targetUserId,
                reviewerId = dto.reviewerId,
                rating = dto.rating,
                comment = dto.comment,
                createdAt = dto.createdAt,
                reviewerName = profile?.displayName,
                reviewerAvatarUrl = profile?.avatarUrl
            )
        }

        Result.success(enriched)
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
