/*
 * Holds an optional profile id, display name and avatar URL, each defaulting to null.
 */
package com.dallalin.app.core.navigation

import kotlinx.serialization.Serializable

@Serializable
internal data class ProfileInfo(
    val id: String? = null,
    val display_name: String? = null,
    val avatar_url: String? = null
)
