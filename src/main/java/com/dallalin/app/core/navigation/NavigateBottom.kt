/*
 * Switches between the main tabs, for both the bottom bar and the swipe handler. Tabs share one
 * back stack entry each: the stack is popped back to home, keeping each tab's saved state.
 */
package com.dallalin.app.core.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun navigateBottom(
    currentRoute: String,
    navController: NavHostController,
    backStackEntry: State<NavBackStackEntry?>,
    targetRoute: String,
) {
    // Re-tapping the tab on screen does nothing; "Perfil" on someone else's profile still goes to
    // mine, whose entry carries no userId.
    val onOwnProfile = backStackEntry.value?.arguments?.getString("userId") == null
    if (currentRoute == targetRoute && (targetRoute != Routes.PROFILE || onOwnProfile)) return
    navController.navigate(targetRoute) {
        popUpTo(Routes.HOME) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
