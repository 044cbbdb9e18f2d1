/*
 * Carries one search profile decoded by kotlinx.serialization, with property names matching the
 * serialized keys exactly.
 */
package com.dallalin.app.features.search.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; absent keys become null, or an empty tags list; a NULL column decodes as
 * null.
 */
@Serializable
data class ProfileDto(
    val id: String,
    val user_id: String? = null,
    val display_name: String? = null,
    val handle: String? = null,
    val avatar_url: String? = null,
    val headline: String? = null,
    val tags: List<String>? = emptyList(),
    val plan_type: String? = null,
    val is_verified: Boolean? = null,
)
