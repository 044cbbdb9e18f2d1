/*
 * Gets or creates the conversation between the cached user and a target user, then navigates to
 * the chat route for that conversation.
 */
package com.dallalin.app.core.navigation

import androidx.navigation.NavHostController
import com.dallalin.app.core.di.AuthUseCases
import com.dallalin.app.data.repository.ChatRepository

internal suspend fun openChatWithTargetFromList(
    authUseCases: AuthUseCases,
    targetUserId: String,
    chatRepo: ChatRepository,
    navController: NavHostController
) {
    val myId = authUseCases.getCachedUser()?.id.orEmpty()
    // Empty ids on either side stop the flow silently.
    if (myId.isEmpty() || targetUserId.isEmpty()) return
    val conversationId = chatRepo.getOrCreateConversation(myId, targetUserId)
    navController.navigate(Routes.buildChatRoute(conversationId, myId))
}
