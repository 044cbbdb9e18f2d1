/*
 * Renders the conversation row at an index. It resolves the other participant and passes display
 * values to ConversationItem. A click on a row with an id marks the row cleared locally, starts
 * marking its messages read, then notifies the caller.
 */
package com.dallalin.app.features.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dallalin.app.data.dto.ConversationDTO
import com.dallalin.app.data.repository.ChatRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.ConversationListItem(
    items: List<ConversationDTO>,
    index: Int,
    myUserId: String,
    clearedConversationIds: MutableState<Set<String>>,
    repository: ChatRepository,
    scope: CoroutineScope,
    onConversationClick: (String) -> Unit,
    refreshVersion: MutableIntState
) {
    val conv = items[index]
    // The other participant is whichever of user1 or user2 is not myUserId. If myUserId matches
    // neither, user1 is used.
    val otherUserId = if (conv.user1 == myUserId) conv.user2 else conv.user1
    ConversationItem(
        conversationId = conv.id ?: "",
        myUserId = myUserId,
        otherUserId = otherUserId,
        lastMessage = conv.lastMessage ?: "Haz clic para chatear",
        updatedAt = conv.updatedAt ?: conv.createdAt,
        refreshVersion = refreshVersion.intValue,
        isCleared = clearedConversationIds.value.contains(conv.id ?: ""),
        onClick = remember(conv, clearedConversationIds, scope, repository, myUserId, onConversationClick) {
            {
                // The lambda is remembered against the conversation, the cleared-set holder,
                // scope, repository, user and callback, so it is rebuilt only when one of these
                // changes.
                val convId = conv.id ?: ""
                // A null id maps to empty, so the click then does nothing.
                if (convId.isNotEmpty()) {
                    // The row counts as cleared before the read call runs.
                    clearedConversationIds.value = clearedConversationIds.value + convId
                    scope.launch { repository.markConversationMessagesAsRead(convId, myUserId) }
                    onConversationClick(convId)
                }
            }
        }
    )
}
