/*
 * Converts a service between its serialized row and the domain UserService, copying each field as
 * it is; only the id changes form between the two.
 */
@file:JvmName("ServiceMapper")

package com.dallalin.app.data.dto

import com.dallalin.app.domain.model.UserService

fun ServiceDTO.toDomain(): UserService {
    return UserService(
        id = id ?: "",
        profileId = profileId,
        title = title,
        description = description,
        mediaUrl = mediaUrl,
        mediaType = mediaType,
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}

fun UserService.toDTO(): ServiceDTO {
    return ServiceDTO(
        id = if (id.isEmpty()) null else id,
        profileId = profileId,
        title = title,
        description = description,
        mediaUrl = mediaUrl,
        mediaType = mediaType,
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}
