/*
 * Immutable snapshot of notification data; the defaults describe an empty, not-loading state with
 * zero unread.
 */
package com.dallalin.app.core.notifications

data class NotificationState(
    val notifications: List<NotificationDTO> = emptyList(),
    val messageGroups: List<MessageGroupItem> = emptyList(),
    val connectionItems: List<ConnectionNotificationItem> = emptyList(),
    val unreadCount: Int = 0,
    val isLoading: Boolean = false
)
