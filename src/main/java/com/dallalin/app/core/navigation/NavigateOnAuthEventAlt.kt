/*
 * Maps the current auth event to a navigation target and wipes the back stack, so the new screen
 * becomes the root.
 */
package com.dallalin.app.core.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.dallalin.app.features.auth.AuthEvent
import com.dallalin.app.features.auth.AuthViewModel

private fun navigateOnAuthEventAlt(
    navController: NavHostController,
    vm: AuthViewModel,
    authEvent: State<AuthEvent>
) {
    when (val event = authEvent.value) {
        is AuthEvent.GoHome -> {
            // popUpTo(0) with inclusive pops every earlier destination.
            navController.navigate(Routes.HOME) { popUpTo(0) { inclusive = true } }
            vm.consumeEvent()
        }
        is AuthEvent.GoToCompleteProfile -> {
            navController.navigate(Routes.COMPLETE_PROFILE) { popUpTo(0) { inclusive = true } }
            // The event is consumed only after navigating, so it fires once.
            vm.consumeEvent()
        }
        else -> {}
    }
}
