/*
 * Holds one user's profile as an immutable value combining identity, contact details, plan,
 * visibility, location and activity counters, so changes are made through the generated copy
 * function.
 */
package com.dallalin.app.domain.model

/**
 * Nullable fields without defaults, such as handle or city, must still be passed explicitly, even
 * as null; latitude and longitude stay null unless given, and rating starts at 4.8 while
 * reviewsCount is 0.
 */
data class UserProfile(
    val id: String,
    val userId: String,
    val displayName: String,
    val handle: String?,
    val avatarUrl: String?,
    val headline: String?,
    val bio: String?,
    val country: String = "Bolivia",
    val city: String?,
    val timezone: String = "America/La_Paz",
    val phone: String?,
    val email: String?,
    val website: String?,
    val website1: String?,
    val website2: String?,
    val website3: String?,
    val website4: String?,
    val category: String?,
    val tags: List<String> = emptyList(),
    val isVerified: Boolean = false,
    val planType: PlanType = PlanType.INITIAL,
    val planExpiresAt: String? = null,
    val externalLinks: List<String> = emptyList(),
    val isVisible: Boolean = true,
    val isActive: Boolean = true,
    val shareLocation: Boolean = false,
    val locationPrecisionM: Int = 500,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val rating: Float = 4.8f,
    val connectionsCount: Int = 0,
    val projectsCount: Int = 0,
    val reviewsCount: Int = 0
)
