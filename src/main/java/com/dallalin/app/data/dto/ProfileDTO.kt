/*
 * Converts a profile transfer object, whose fields may be null, into the domain UserProfile by
 * filling each missing value with a fixed default.
 */
package com.dallalin.app.data.dto

import com.dallalin.app.domain.model.PlanType
import com.dallalin.app.domain.model.UserProfile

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
    promedioValoracion = promedioValoracionRaw?.toFloatOrNull() ?: 0f,
    totalConexiones = totalConexiones ?: 0,
    totalServicios = totalServicios ?: 0,
    totalResenas = totalResenas ?: 0,
)
