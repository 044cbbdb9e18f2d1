/*
 * Plain value for one grouped conversation row: its message ids, sender and unread state.
 */
package com.dallalin.app.core.notifications

data class MessageGroupItem(
    val ids: List<Long>,
    val senderTitle: String,
    val lastBody: String?,
    val unreadCount: Int,
    val createdAt: String?,
    val hasUnread: Boolean,
    val conversationId: String?
)
