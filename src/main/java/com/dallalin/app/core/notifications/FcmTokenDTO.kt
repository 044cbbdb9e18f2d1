/*
 * Serializable record linking a device's push token to a profile, mapped to snake_case JSON keys;
 * id and deviceInfo may be omitted and then decode as null.
 */
package com.dallalin.app.core.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FcmTokenDTO(
    @SerialName("id")
    val id: String? = null,

    @SerialName("profile_id")
    val profileId: String,

    @SerialName("token")
    val token: String,

    @SerialName("device_info")
    val deviceInfo: String? = null,

    @SerialName("device_id")
    val deviceId: String,

    @SerialName("last_active_at")
    val lastActiveAt: String
)
