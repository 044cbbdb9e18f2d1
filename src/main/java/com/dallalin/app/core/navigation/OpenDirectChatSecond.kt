/*
 * Gets or creates the conversation between the cached signed-in user and the target user, then
 * navigates to the chat route built from the conversation id and the caller's id.
 */
package com.dallalin.app.core.navigation

import androidx.navigation.NavHostController
import com.dallalin.app.core.di.AuthUseCases
import com.dallalin.app.data.repository.ChatRepository
import kotlinx.coroutines.CoroutineScope

internal class OpenDirectChatSecond(
  private val authUseCases: AuthUseCases,
  private val targetUserId: String,
  private val chatRepo: ChatRepository,
  private val navController: NavHostController,
) {
  suspend operator fun CoroutineScope.invoke() {
    val myUserId = authUseCases.getCachedUser()?.id ?: ""
    // Both ids must be non-empty, or nothing is fetched and no navigation happens.
    if (myUserId.isNotEmpty() && targetUserId.isNotEmpty()) {
      val convId = chatRepo.getOrCreateConversation(myUserId, targetUserId)
      navController.navigate(Routes.buildChatRoute(convId, myUserId))
    }
  }
}
