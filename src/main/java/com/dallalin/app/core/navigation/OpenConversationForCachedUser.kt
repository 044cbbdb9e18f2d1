/*
 * Navigates to the chat route for a given conversation, passing the cached user's id alongside it.
 */
package com.dallalin.app.core.navigation

import androidx.navigation.NavHostController
import com.dallalin.app.core.di.AuthUseCases

internal suspend fun openConversationForCachedUser(
    authUseCases: AuthUseCases,
    navController: NavHostController,
    conversationId: String
) {
    val myId = authUseCases.getCachedUser()?.id.orEmpty()
    // Without a cached user id, nothing happens.
    if (myId.isNotEmpty()) {
        navController.navigate(Routes.buildChatRoute(conversationId, myId))
    }
}
