/*
 * Holds one connection notification; its id, body and creation time may be null.
 */
package com.dallalin.app.core.notifications

data class ConnectionNotificationItem(
    val id: Long?,
    val title: String,
    val body: String?,
    val isRead: Boolean,
    val createdAt: String?
)
