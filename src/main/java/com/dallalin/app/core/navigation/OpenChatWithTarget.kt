/*
 * Finds or creates the conversation between the cached user and a target user, then navigates to
 * that conversation's chat route.
 */
package com.dallalin.app.core.navigation

import androidx.navigation.NavHostController
import com.dallalin.app.core.di.AuthUseCases
import com.dallalin.app.data.repository.ChatRepository

internal suspend fun openChatWithTarget(
    authUseCases: AuthUseCases,
    targetUserId: String,
    chatRepo: ChatRepository,
    navController: NavHostController
) {
    val myId = authUseCases.getCachedUser()?.id.orEmpty()
    // Returns before any repository call if either id is empty.
    if (myId.isEmpty() || targetUserId.isEmpty()) return
    val conversationId = chatRepo.getOrCreateConversation(myId, targetUserId)
    navController.navigate(Routes.buildChatRoute(conversationId, myId))
}
