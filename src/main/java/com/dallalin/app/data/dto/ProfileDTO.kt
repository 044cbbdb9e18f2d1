/*
 * Holds one user profile as exchanged in serialized form, with snake_case keys such as
 * display_name and plan_type mapped onto Kotlin properties through SerialName. Besides identity
 * and contact fields, it carries plan, location-sharing, aggregate-count and rating data; the
 * rating stays a String. Converts it, whose fields may be null, into the domain UserProfile by
 * filling each missing value with a fixed default.
 */
package com.dallalin.app.data.dto

import com.dallalin.app.domain.model.PlanType
import com.dallalin.app.domain.model.UserProfile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing userId becomes an empty string, missing counts become zero and a missing precision
 * becomes 500. The rating arrives as text and becomes 0f when it is absent or unparsable, so "4.5"
 * gives 4.5f and "n/a" gives 0f. PlanType.fromString parses the plan type.
 */
fun ProfileDTO.toDomain(): UserProfile = UserProfile(
    id = id,
    userId = userId ?: "",
    displayName = displayName ?: "Usuario",
    handle = handle,
    avatarUrl = avatarUrl,
    headline = headline,
    bio = bio,
    country = country ?: "Bolivia",
    city = city,
    phone = phone,
    email = email,
    website = website,
    website1 = website1,
    website2 = website2,
    website3 = website3,
    website4 = website4,
    category = category,
    tags = tags ?: emptyList(),
    isVerified = isVerified ?: false,
    planType = PlanType.fromString(planType),
    planExpiresAt = planExpiresAt,
    externalLinks = externalLinks ?: emptyList(),
    shareLocation = shareLocation ?: false,
    locationPrecisionM = locationPrecisionM ?: 500,
    latitude = latitude,
    longitude = longitude,
    rating = promedioValoracionRaw?.toFloatOrNull() ?: 0f,
    connectionsCount = totalConexiones ?: 0,
    projectsCount = totalServicios ?: 0,
    reviewsCount = totalResenas ?: 0,
)

/**
 * Only id must be present when decoding; any other missing key takes its default, so omitting
 * country gives "Bolivia". An explicit JSON null still decodes to null, though, so "country": null
 * yields null, and readers must handle null despite defaults.
 */
@Serializable
data class ProfileDTO(
    val id: String,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("display_name") val displayName: String? = "Usuario",
    val handle: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val headline: String? = null,
    val bio: String? = null,
    val country: String? = "Bolivia",
    val city: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val website: String? = null,
    val website1: String? = null,
    val website2: String? = null,
    val website3: String? = null,
    val website4: String? = null,
    val category: String? = null,
    val tags: List<String>? = emptyList(),
    @SerialName("is_verified") val isVerified: Boolean? = false,
    
    @SerialName("plan_type") val planType: String? = "INITIAL",
    @SerialName("plan_expires_at") val planExpiresAt: String? = null,
    @SerialName("external_links") val externalLinks: List<String>? = emptyList(),
    
    // Location
    @SerialName("share_location") val shareLocation: Boolean? = false,
    @SerialName("location_precision_m") val locationPrecisionM: Int? = 500,
    val latitude: Double? = null,
    val longitude: Double? = null,
    
    // Meta records
    @SerialName("total_conexiones") val totalConexiones: Int? = 0,
    @SerialName("total_servicios") val totalServicios: Int? = 0,
    @SerialName("total_resenas") val totalResenas: Int? = 0,
    @SerialName("total_votos") val totalVotos: Int? = 0,
    
    // Ratings
    @SerialName("promedio_valoracion") val promedioValoracionRaw: String? = "0.0"
)
