/*
 * Holds one profile as an immutable value covering identity, contact, location and visibility
 * data, with equals, hashCode and copy generated from every field.
 */
package com.dallalin.app.features.profile

/**
 * Only id, displayName, tags and the four Boolean flags must be given; every other field may be
 * null.
 */
data class Profile(
    val id: String,
    val userId: String?,
    val displayName: String,
    val handle: String?,
    val avatarUrl: String?,
    val headline: String?,
    val bio: String?,
    val country: String?,
    val city: String?,
    val timezone: String?,
    val phone: String?,
    val email: String?,
    val website: String?,
    val website1: String?,
    val website2: String?,
    val website3: String?,
    val website4: String?,
    val category: String?,
    val tags: List<String>,
    val isVerified: Boolean,
    val isVisible: Boolean,
    val isActive: Boolean,
    val shareLocation: Boolean,
    val locationPrecisionM: Int?,
)
