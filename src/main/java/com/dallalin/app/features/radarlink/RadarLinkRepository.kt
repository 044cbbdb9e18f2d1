/*
 * Builds a paged social feed from Supabase tables and writes likes and comments back to them.
 * loadFeed first fetches one page of services, newest first. It then queries author profiles,
 * likes and comments concurrently, and makes a second round trip for comment authors before
 * assembling the posts. getMyProfile supplies the profile id that loadFeed needs for the liked
 * flag and that toggleLike and addComment take as the writer. All calls suspend and share the
 * SupabaseProvider client.
 */
package com.dallalin.app.features.radarlink

import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.dto.ProfileDTO
import com.dallalin.app.data.dto.ServiceDTO
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RadarLinkRepository {

    private val client = SupabaseProvider.client

    suspend fun getMyProfile(): ProfileDTO? {
        // Without a signed-in user this returns null without querying, and if several profile rows
        // match, only the first is used.
        val userId = client.auth.currentUserOrNull()?.id ?: return null
        return client.from("profiles")
            .select { filter { eq("user_id", userId) } }
            .decodeList<ProfileDTO>()
            .firstOrNull()
    }

    suspend fun loadFeed(myProfileId: String?, offset: Int, pageSize: Int = 5): RadarLinkFeedPage {
        val services = client.from("services")
            .select {
                order("created_at", order = Order.DESCENDING)
                // Both ends of the range are inclusive, so offset 10 with pageSize 5 requests rows
                // 10 through 14.
                range(
                    from = offset.toLong(),
                    to = (offset + pageSize - 1).toLong()
                )
            }
            .decodeList<ServiceDTO>()

        if (services.isEmpty()) {
            // An empty page leaves nextOffset where it was and stops further paging.
            return RadarLinkFeedPage(posts = emptyList(), nextOffset = offset, hasMore = false)
        }

        val profileIds = services.map { it.profileId }.distinct()
        val serviceIds = services.mapNotNull { it.id }

        // Profiles, likes and comments are fetched in parallel within one scope
        val (profilesMap, allLikes, commentsWithProfiles) = coroutineScope {
            val profilesDeferred = async {
                client.from("profiles")
                    .select { filter { isIn("id", profileIds) } }
                    .decodeList<ProfileDTO>()
                    .associateBy { it.id }
            }

            // Likes and comments fall back to empty lists on any failure. A failing profiles query
            // instead escapes coroutineScope, which cancels the other two requests and fails
            // loadFeed.
            val likesDeferred = async {
                try {
                    client.from("radar_link_likes")
                        .select { filter { isIn("service_id", serviceIds) } }
                        .decodeList<RadarLinkLike>()
                } catch (_: Throwable) {
                    emptyList()
                }
            }

            val commentsDeferred = async {
                try {
                    client.from("radar_link_comments")
                        .select {
                            filter { isIn("service_id", serviceIds) }
                            order("created_at", order = Order.DESCENDING)
                            // The limit of 100 applies to the whole page rather than to each post,
                            // so on busy pages the oldest comments are dropped.
                            limit(100)
                        }
                        .decodeList<RadarLinkComment>()
                } catch (_: Throwable) {
                    emptyList()
                }
            }

            val profiles = profilesDeferred.await()
            val likes = likesDeferred.await()
            val allComments = commentsDeferred.await()

            // Comment authors can only be fetched after the comments arrive, because their ids
            // come from those rows.
            val commentProfileIds = allComments.map { it.profileId }.distinct()
            val commentProfilesMap = if (commentProfileIds.isEmpty()) {
                emptyMap()
            } else {
                try {
                    client.from("profiles")
                        .select { filter { isIn("id", commentProfileIds) } }
                        .decodeList<ProfileDTO>()
                        .associateBy { it.id }
                } catch (_: Throwable) {
                    emptyMap()
                }
            }

            val comments = allComments.map { comment ->
                comment.copy(author = commentProfilesMap[comment.profileId])
            }

            Triple(profiles, likes, comments)
        }

        val likedByMe = allLikes
            .filter { it.profileId == myProfileId }
            .map { it.serviceId }
            .toSet()

        val posts = services.mapNotNull { svc ->
            val author = profilesMap[svc.profileId] ?: return@mapNotNull null
            RadarLinkPost(
                service = svc,
                profile = author,
                likedByMe = svc.id in likedByMe,
                likesCount = allLikes.count { it.serviceId == svc.id },
                comments = commentsWithProfiles
                    .filter { it.serviceId == svc.id }
                    .sortedBy { it.createdAt }
            )
        }

        return RadarLinkFeedPage(
            posts = posts,
            nextOffset = offset + services.size,
            hasMore = services.size == pageSize
        )
    }

    /**
     * liked is the current state: true deletes the caller's like row and false inserts one.
     */
    suspend fun toggleLike(serviceId: String, profileId: String, liked: Boolean) {
        if (liked) {
            client.from("radar_link_likes").delete {
                filter {
                    eq("service_id", serviceId)
                    eq("profile_id", profileId)
                }
            }
        } else {
            client.from("radar_link_likes").insert(
                RadarLinkLikeInsert(serviceId = serviceId, profileId = profileId)
            )
        }
    }

    suspend fun addComment(
        serviceId: String,
        profileId: String,
        content: String,
        parentCommentId: String? = null
    ): RadarLinkComment {
        // Content is trimmed before insert, and select() makes the insert return the stored row
        // for decoding.
        return client.from("radar_link_comments")
            .insert(
                RadarLinkCommentInsert(
                    serviceId = serviceId,
                    profileId = profileId,
                    content = content.trim(),
                    parentCommentId = parentCommentId
                )
            ) { select() }
            .decodeSingle<RadarLinkComment>()
    }
}
