/*
 * Describes a notification target; only type is required, other fields default to null.
 */
package com.dallalin.app.core.notifications

data class NotificationDestination(
    val type: String,
    val conversationId: String? = null,
    val profileId: String? = null,
    val notificationId: Long? = null
)
