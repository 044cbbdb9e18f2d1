/*
 * Forwards all of its arguments unchanged to loadConversations. Callers that observe conversations
 * therefore use the same loading path and the same isLoading, conversations and refreshVersion
 * holders.
 */
package com.dallalin.app.features.message

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dallalin.app.data.dto.ConversationDTO
import com.dallalin.app.data.repository.ChatRepository

suspend fun conversationsObserverLoad(
    myUserId: String,
    repository: ChatRepository,
    isLoading: MutableState<Boolean>,
    conversations: MutableState<List<ConversationDTO>>,
    refreshVersion: MutableIntState
) {
    loadConversations(
        myUserId = myUserId,
        repository = repository,
        isLoading = isLoading,
        conversations = conversations,
        refreshVersion = refreshVersion,
    )
}
