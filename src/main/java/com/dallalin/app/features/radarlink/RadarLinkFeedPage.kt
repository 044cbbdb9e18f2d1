/*
 * One page of feed posts, with the offset to request next and whether more posts remain.
 */
package com.dallalin.app.features.radarlink

data class RadarLinkFeedPage(
    val posts: List<RadarLinkPost>,
    val nextOffset: Int,
    val hasMore: Boolean,
)
