/*
 * The app's root composable: the theme, the navigation graph over the Routes patterns, and the
 * signed-in shell (header and bottom bar on the main tabs, swipes between tabs). Auth events from
 * AuthViewModel and destinations of tapped notifications are turned into navigation here.
 */
package com.dallalin.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dallalin.app.core.di.AppModule
import com.dallalin.app.core.navigation.MainTabSwipeHandler
import com.dallalin.app.core.navigation.NavigateOnAuthEvent
import com.dallalin.app.core.navigation.ProfileHeaderReloader
import com.dallalin.app.core.navigation.RestoreSessionCheck
import com.dallalin.app.core.navigation.Routes
import com.dallalin.app.core.navigation.navigateBottom
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.features.CreateUser.CompleteProfileScreen
import com.dallalin.app.features.auth.AuthViewModel
import com.dallalin.app.features.auth.LoginScreen
import com.dallalin.app.features.auth.RegisterScreen
import com.dallalin.app.ui.components.BottomNavBar
import com.dallalin.app.ui.components.MainHeader
import com.dallalin.app.ui.theme.DALLALINTheme
import com.dallalin.app.ui.theme.DallaLinColors
import com.dallalin.app.ui.theme.MainScaffold
import io.github.jan.supabase.auth.auth

private val mainTabRoutes = listOf(Routes.HOME, Routes.RADAR_LINK, Routes.SEARCH, Routes.MESSAGES, Routes.PROFILE)

@Composable
fun App() {
    DALLALINTheme {
        val context = LocalContext.current
        val navController = rememberNavController()
        val authUseCases = remember { AppModule.provideAuthUseCases(context) }
        val authViewModel: AuthViewModel = viewModel { AuthViewModel(authUseCases) }
        val authEvent = authViewModel.events.collectAsState()
        LaunchedEffect(authEvent.value) { NavigateOnAuthEvent(navController, authViewModel, authEvent) }

        val backStackEntry = navController.currentBackStackEntryAsState()
        val currentRoute = backStackEntry.value?.destination?.route ?: ""
        val session = SupabaseProvider.client.auth.sessionStatus.collectAsState().value
        val currentUserId = SupabaseProvider.client.auth.currentUserOrNull()?.id ?: ""
        val displayName = remember { mutableStateOf("") }
        val avatarUrl = remember { mutableStateOf("") }
        LaunchedEffect(currentUserId, currentRoute) {
            if (currentUserId.isNotEmpty()) ProfileHeaderReloader(currentUserId, displayName, avatarUrl)()
        }
        val profileUserId = backStackEntry.value?.arguments?.getString("userId")
        val isOwnProfile = profileUserId == null || profileUserId == currentUserId
        val activeMainTab = currentRoute.takeIf { it in mainTabRoutes && (it != Routes.PROFILE || isOwnProfile) }
        val swipeThresholdPx = with(LocalDensity.current) { 80.dp.toPx() }

        MainScaffold(
            bottomBar = {
                if (activeMainTab != null) {
                    BottomNavBar(currentRoute = currentRoute, isOwnProfile = isOwnProfile) { target ->
                        navigateBottom(currentRoute, navController, backStackEntry, target)
                    }
                }
            }
        ) { padding ->
            Column(Modifier.fillMaxSize().background(DallaLinColors.DarkBackground).padding(padding)) {
                if (activeMainTab != null && activeMainTab != Routes.PROFILE) {
                    MainHeader(
                        currentRoute = currentRoute,
                        displayName = displayName.value,
                        avatarUrl = avatarUrl.value,
                        onNavigateToPlanes = { navController.navigate(Routes.PLANES) },
                        onNavigateToProfile = { navigateBottom(currentRoute, navController, backStackEntry, Routes.PROFILE) },
                        onNavigateToNotifications = { navController.navigate(Routes.NOTIFICATIONS) },
                    )
                }
                NavHost(
                    navController = navController,
                    startDestination = Routes.SPLASH,
                    modifier = Modifier.weight(1f).pointerInput(
                        activeMainTab, currentRoute,
                        MainTabSwipeHandler(activeMainTab, swipeThresholdPx, mainTabRoutes, currentRoute, navController, backStackEntry),
                    ),
                ) {
                    composable(Routes.SPLASH) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Image(painterResource(R.drawable.logo), contentDescription = "DallaLin", modifier = Modifier.size(96.dp))
                            CircularProgressIndicator(Modifier.size(120.dp))
                        }
                        LaunchedEffect(Unit) {
                            // A restored session is routed by the auth events (home or profile
                            // completion); without one the user signs in.
                            if (!RestoreSessionCheck(authUseCases)()) {
                                navController.navigate(Routes.LOGIN) { popUpTo(Routes.SPLASH) { inclusive = true } }
                            }
                        }
                    }
                    composable(Routes.LOGIN) {
                        LoginScreen(authViewModel, onRegister = { navController.navigate(Routes.REGISTER) })
                    }
                    composable(Routes.REGISTER) {
                        RegisterScreen(authViewModel, onBack = { navController.popBackStack() })
                    }
                    composable(Routes.COMPLETE_PROFILE) {
                        CompleteProfileScreen(onCompleteSuccess = {
                            navController.navigate(Routes.HOME) { popUpTo(0) { inclusive = true } }
                        })
                    }
                }
            }
        }
    }
}
