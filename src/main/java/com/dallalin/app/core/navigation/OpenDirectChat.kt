/*
 * Opens a one-to-one chat by getting or creating the conversation between the cached user and the
 * target, then navigating to that conversation's chat route.
 */
package com.dallalin.app.core.navigation

import androidx.navigation.NavHostController
import com.dallalin.app.core.di.AuthUseCases
import com.dallalin.app.data.repository.ChatRepository
import kotlinx.coroutines.CoroutineScope

internal class OpenDirectChat(
  private val authUseCases: AuthUseCases,
  private val targetUserId: String,
  private val chatRepo: ChatRepository,
  private val navController: NavHostController,
) {
  suspend operator fun CoroutineScope.invoke() {
    // With no cached user the id is empty, so the whole call does nothing.
    val myUserId = authUseCases.getCachedUser()?.id ?: ""
    if (myUserId.isNotEmpty() && targetUserId.isNotEmpty()) {
      val convId = chatRepo.getOrCreateConversation(myUserId, targetUserId)
      navController.navigate(Routes.buildChatRoute(convId, myUserId))
    }
  }
}
