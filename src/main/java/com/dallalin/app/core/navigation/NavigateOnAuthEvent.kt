/*
 * Turns a one-shot auth event into navigation to home or to profile completion, clearing the back
 * stack each time.
 */
package com.dallalin.app.core.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.dallalin.app.features.auth.AuthEvent
import com.dallalin.app.features.auth.AuthViewModel

internal fun navigateOnAuthEvent(
    navController: NavHostController,
    vm: AuthViewModel,
    authEvent: State<AuthEvent?>
) {
    when (val event = authEvent.value) {
        is AuthEvent.GoHome -> {
            navController.navigate(Routes.HOME) { popUpTo(0) { inclusive = true } }
            // Consuming the event stops it from navigating again on the next read.
            vm.consumeEvent()
        }
        is AuthEvent.GoToCompleteProfile -> {
            // Other events fall through to the empty branch and stay unconsumed.
            navController.navigate(Routes.COMPLETE_PROFILE) { popUpTo(0) { inclusive = true } }
            vm.consumeEvent()
        }
        else -> {}
    }
}
