/*
 * The notifications inbox of the last seven days, as NotificationViewModel groups it: one row per
 * conversation with new messages (sender, last text, unread count) and one row per connection
 * request. Tapping a conversation marks its group read and opens the chat; tapping a request
 * marks it read and opens the connections screen. "Marcar todo como leído" clears every unread
 * mark of the profile.
 */
package com.dallalin.app.core.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallalin.app.ui.theme.DallaLinColors

/**
 * profileId is used only to mark everything read; onOpenChat receives a conversation id.
 */
@Composable
fun NotificationsScreen(
    viewModel: NotificationViewModel,
    profileId: String,
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenConnections: () -> Unit
) {
    // state is read by delegation, so every new state from the view model recomposes the screen.
    val state by viewModel.state.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(DallaLinColors.DarkBackground).statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Color.White)
            }
            Text("Notificaciones", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The button shows only while something is unread.
            if (state.unreadCount > 0) {
                TextButton(onClick = { viewModel.markAllAsRead(profileId) }) {
                    Text("Marcar todo como leído", color = DallaLinColors.LimeGreen)
                }
            }
        }
        // The empty text shows when both lists are empty; the LazyColumn below is still composed,
        // with no rows.
        if (state.messageGroups.isEmpty() && state.connectionItems.isEmpty()) {
            Text("No tienes notificaciones", color = DallaLinColors.TextSecondary, modifier = Modifier.padding(20.dp))
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Message groups are listed before connection requests, and rows have no keys, so they
            // are identified by position. A count shows only above one unread message: 3 unread
            // gives "3", while 1 unread gives a plain dot.
            items(state.messageGroups) { group ->
                NotificationRow(
                    title = group.senderTitle,
                    body = group.lastBody,
                    unread = group.hasUnread,
                    badge = if (group.unreadCount > 1) "${group.unreadCount}" else null
                ) {
                    // The group is marked read before the chat opens. A group without
                    // conversationId is marked read, and nothing opens.
                    viewModel.markGroupAsRead(group.ids)
                    group.conversationId?.let(onOpenChat)
                }
            }
            items(state.connectionItems) { item ->
                NotificationRow(title = item.title, body = item.body, unread = !item.isRead, badge = null) {
                    // A request without id is not marked, but the connections screen still opens.
                    item.id?.let(viewModel::markAsRead)
                    onOpenConnections()
                }
            }
        }
    }
}

/**
 * A bold title and a lime pill mark an unread row; the whole row is the click target.
 */
@Composable
private fun NotificationRow(title: String, body: String?, unread: Boolean, badge: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color.White, fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal)
            // A null or blank body is left out, and a long one is cut at two lines.
            if (!body.isNullOrBlank()) Text(body, color = DallaLinColors.TextSecondary, fontSize = 14.sp, maxLines = 2)
        }
        if (unread) {
            // With no badge, a single space keeps the pill drawn as a small dot.
            Text(
                badge ?: " ",
                color = DallaLinColors.DarkBackground,
                fontSize = 12.sp,
                modifier = Modifier.clip(CircleShape).background(DallaLinColors.LimeGreen).padding(horizontal = 7.dp, vertical = 2.dp)
            )
        }
    }
}
