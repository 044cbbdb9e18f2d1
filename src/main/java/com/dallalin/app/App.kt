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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dallalin.app.core.di.AppModule
import com.dallalin.app.core.navigation.MainTabSwipeHandler
import com.dallalin.app.core.navigation.navigateOnAuthEvent
import com.dallalin.app.core.navigation.OpenDirectChat
import com.dallalin.app.core.navigation.PendingNotificationCollector
import com.dallalin.app.core.navigation.ProfileHeaderReloader
import com.dallalin.app.core.navigation.RestoreSessionCheck
import com.dallalin.app.core.navigation.Routes
import com.dallalin.app.core.navigation.navigateBottom
import com.dallalin.app.core.navigation.openChatWithTargetFromList
import com.dallalin.app.core.navigation.openConversationForCachedUser
import com.dallalin.app.core.notifications.NotificationDestination
import com.dallalin.app.core.notifications.NotificationNavigation
import com.dallalin.app.core.notifications.NotificationViewModel
import com.dallalin.app.core.notifications.NotificationsScreen
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.repository.ChatRepository
import com.dallalin.app.data.repository.ProfileRepositoryImpl
import com.dallalin.app.features.CreateUser.CompleteProfileScreen
import com.dallalin.app.features.auth.AuthViewModel
import com.dallalin.app.features.auth.LoginScreen
import com.dallalin.app.features.auth.RegisterScreen
import com.dallalin.app.features.chat.ChatScreen
import com.dallalin.app.features.home.HomeScreen
import com.dallalin.app.features.radar.BluetoothRadarScreen
import com.dallalin.app.features.radar.GPSRadarScreen
import com.dallalin.app.features.connections.ConnectionsScreen
import com.dallalin.app.features.message.MessagesScreen
import com.dallalin.app.features.message.SearchProfileScreen
import com.dallalin.app.features.planes.PlanesScreen
import com.dallalin.app.features.planes.PlanesViewModel
import com.dallalin.app.features.profile.ProfileScreen
import com.dallalin.app.features.radarlink.RadarLinkScreen
import com.dallalin.app.features.search.SearchScreen
import com.dallalin.app.features.settings.RadarTermsScreen
import com.dallalin.app.features.settings.SettingsScreen
import com.dallalin.app.features.settings.SettingsViewModel
import com.dallalin.app.ui.components.BottomNavBar
import com.dallalin.app.ui.components.MainHeader
import com.dallalin.app.ui.theme.DALLALINTheme
import com.dallalin.app.ui.theme.DallaLinColors
import com.dallalin.app.ui.theme.MainScaffold
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.launch

/**
 * The five routes treated as main tabs. Only on these does the shell show the bottom bar and the
 * header and accept tab swipes. Routes.PROFILE counts only when it shows the user's own profile
 * (see activeMainTab). The same list is handed to MainTabSwipeHandler.
 */
private val mainTabRoutes = listOf(Routes.HOME, Routes.RADAR_LINK, Routes.SEARCH, Routes.MESSAGES, Routes.PROFILE)

@Composable
fun App() {
    DALLALINTheme {
        val context = LocalContext.current
        val navController = rememberNavController()
        // Built once per composition of App and shared by the auth view model, the splash session
        // check, chat opening and the settings view model, so they all work with the same use
        // cases.
        val authUseCases = remember { AppModule.provideAuthUseCases(context) }
        // The factory runs only when no AuthViewModel exists yet in the current view model store,
        // so the instance and its events outlive recompositions and configuration changes.
        val authViewModel: AuthViewModel = viewModel { AuthViewModel(authUseCases) }
        val authEvent = authViewModel.events.collectAsState()
        // events is read with collectAsState and no initial value, so it is a state holder. The
        // effect restarts only when the event value changes, and two equal events in a row trigger
        // navigation once.
        LaunchedEffect(authEvent.value) { navigateOnAuthEvent(navController, authViewModel, authEvent) }

        val backStackEntry = navController.currentBackStackEntryAsState()
        // Empty while the graph has no current destination; the pending-notification effect below
        // treats that as not ready yet.
        val currentRoute = backStackEntry.value?.destination?.route ?: ""
        val session = SupabaseProvider.client.auth.sessionStatus.collectAsState().value
        // Empty whenever the session is not Authenticated, for example while it is still loading
        // or after sign-out. The effects below use the empty id to skip their work.
        val currentUserId = (session as? SessionStatus.Authenticated)?.session?.user?.id ?: ""
        val scope = rememberCoroutineScope()
        val chatRepository = remember { ChatRepository() }
        // Runs in the composition's scope, so a chat still being opened is cancelled if App leaves
        // the composition.
        val openChat: (String) -> Unit = { userId ->
            scope.launch { with(OpenDirectChat(authUseCases, userId, chatRepository, navController)) { invoke() } }
        }
        // Keyed on currentUserId. When another user signs in or the user signs out, the id starts
        // again from empty and the lookup below runs anew.
        var myProfileId by remember(currentUserId) { mutableStateOf("") }
        val notificationViewModel: NotificationViewModel = viewModel()
        // A new account's profile row comes with its completion: until found, each screen looks again.
        LaunchedEffect(currentUserId, currentRoute) {
            if (currentUserId.isEmpty() || myProfileId.isNotEmpty()) return@LaunchedEffect
            // Only a found row fills the id; a failed lookup or a missing row leaves it empty. For
            // example, a new account on COMPLETE_PROFILE gets an empty id here. The move to HOME
            // after completion then changes currentRoute, and the next run finds the row.
            myProfileId = ProfileRepositoryImpl().getProfileByUserId(currentUserId).getOrNull()?.id.orEmpty()
            // Runs once per found id, because the guard above stops every later run until the id
            // is reset.
            if (myProfileId.isNotEmpty()) notificationViewModel.init(myProfileId)
        }
        val displayName = remember { mutableStateOf("") }
        val avatarUrl = remember { mutableStateOf("") }
        LaunchedEffect(currentUserId, currentRoute) {
            // Reloaded on every route change while signed in, so name or avatar edits made on
            // another screen show in the header after navigating back.
            if (currentUserId.isNotEmpty()) ProfileHeaderReloader(currentUserId, displayName, avatarUrl)()
        }
        val profileUserId = backStackEntry.value?.arguments?.getString("userId")
        // profileUserId is the userId argument of the current entry. It is null on every route
        // without that argument, so isOwnProfile is true there. For example, a profile entry
        // carrying another user's id gives false.
        val isOwnProfile = profileUserId == null || profileUserId == currentUserId
        // Null unless the current route is a main tab. Another user's profile gives null, which
        // hides the bars and disables tab swipes there.
        val activeMainTab = currentRoute.takeIf { it in mainTabRoutes && (it != Routes.PROFILE || isOwnProfile) }
        // The swipe distance needed to change tab, in pixels for this screen; at density 3, 80dp
        // becomes 240px.
        val swipeThresholdPx = with(LocalDensity.current) { 80.dp.toPx() }

        // A tapped notification waits until the user is signed in and past the start screens.
        val pendingDestination = remember { mutableStateOf<NotificationDestination?>(null) }
        // Started once and kept for as long as App is composed, so taps arriving on any screen are
        // stored in pendingDestination.
        LaunchedEffect(Unit) { NotificationNavigation.events.collect(PendingNotificationCollector(pendingDestination)) }
        // Keyed on all three values, so a stored destination is tried again when the profile id
        // arrives or the route leaves the start screens.
        LaunchedEffect(pendingDestination.value, myProfileId, currentRoute) {
            val destination = pendingDestination.value ?: return@LaunchedEffect
            if (myProfileId.isEmpty() || currentRoute in listOf("", Routes.SPLASH, Routes.LOGIN, Routes.REGISTER)) return@LaunchedEffect
            // Cleared before navigating, so a recomposition or a key change cannot navigate to the
            // same destination twice.
            pendingDestination.value = null
            // Other types are dropped. A NEW_MESSAGE without conversationId opens nothing, and a
            // CONNECTION_REQUEST without profileId opens the user's own connections.
            when (destination.type) {
                "NEW_MESSAGE" -> destination.conversationId?.let { openConversationForCachedUser(authUseCases, navController, it) }
                "CONNECTION_REQUEST" -> navController.navigate(Routes.buildConnectionsRoute(destination.profileId ?: myProfileId))
            }
        }

        MainScaffold(
            bottomBar = {
                if (activeMainTab != null) {
                    // isOwnProfile lets the bar tell the user's own profile from someone else's;
                    // each tap goes through navigateBottom with the current back stack entry.
                    BottomNavBar(currentRoute = currentRoute, isOwnProfile = isOwnProfile) { target ->
                        navigateBottom(currentRoute, navController, backStackEntry, target)
                    }
                }
            }
        ) { padding ->
            Column(Modifier.fillMaxSize().background(DallaLinColors.DarkBackground).padding(padding)) {
                // The header appears on every main tab except the user's own profile, and its
                // unread count is collected only while it is shown.
                if (activeMainTab != null && activeMainTab != Routes.PROFILE) {
                    MainHeader(
                        currentRoute = currentRoute,
                        displayName = displayName.value,
                        avatarUrl = avatarUrl.value,
                        onNavigateToPlanes = { navController.navigate(Routes.PLANES) },
                        onNavigateToProfile = { navigateBottom(currentRoute, navController, backStackEntry, Routes.PROFILE) },
                        onNavigateToNotifications = { navController.navigate(Routes.NOTIFICATIONS) },
                        unreadNotificationsCount = notificationViewModel.unreadCount.collectAsState().value,
                    )
                }
                // Every start goes through SPLASH. weight(1f) gives the graph the height left
                // under the header. pointerInput restarts its gesture block whenever a key
                // changes, so the swipe handler always works with the current tab and route.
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
                        // Runs once each time the SPLASH destination enters composition.
                        LaunchedEffect(Unit) {
                            // A restored session is routed by the auth events (home or profile
                            // completion); without one the user signs in.
                            if (!RestoreSessionCheck(authUseCases)()) {
                                // SPLASH is popped inclusive, so Back from LOGIN leaves the app
                                // instead of returning to the spinner.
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
                        // popUpTo(0) with inclusive clears the whole back stack, so Back from HOME
                        // cannot return to profile completion.
                        CompleteProfileScreen(onCompleteSuccess = {
                            navController.navigate(Routes.HOME) { popUpTo(0) { inclusive = true } }
                        })
                    }
                    composable(Routes.HOME) {
                        // HomeScreen passes complete route strings, which are navigated to
                        // unchanged.
                        HomeScreen(onNavigate = { navController.navigate(it) })
                    }
                    // A missing profileId or displayName argument reaches the screen as an empty
                    // string; the Bluetooth radar below reads the same arguments.
                    composable(Routes.RADAR_GPS) { entry ->
                        GPSRadarScreen(
                            profileId = entry.arguments?.getString("profileId").orEmpty(),
                            displayName = entry.arguments?.getString("displayName").orEmpty(),
                            onBack = { navController.popBackStack() },
                            onNavigateToProfile = { navController.navigate(Routes.buildProfileRoute(it)) },
                            onStartChat = openChat,
                            onNavigateToPlanes = { navController.navigate(Routes.PLANES) },
                        )
                    }
                    composable(Routes.RADAR_BLUETOOTH) { entry ->
                        BluetoothRadarScreen(
                            profileId = entry.arguments?.getString("profileId").orEmpty(),
                            displayName = entry.arguments?.getString("displayName").orEmpty(),
                            onBack = { navController.popBackStack() },
                            onNavigateToProfile = { navController.navigate(Routes.buildProfileRoute(it)) },
                            onStartChat = openChat,
                            onNavigateToPlanes = { navController.navigate(Routes.PLANES) },
                        )
                    }
                    composable(Routes.RADAR_LINK) {
                        // RadarLinkScreen gives a profile id, but the profile route takes a user
                        // id, so the profile is looked up first. A failed lookup or a profile
                        // without userId leaves the screen as it is.
                        RadarLinkScreen(onViewProfile = { profileId ->
                            scope.launch {
                                ProfileRepositoryImpl().getProfileByProfileId(profileId).getOrNull()?.userId
                                    ?.let { navController.navigate(Routes.buildProfileRoute(it)) }
                            }
                        })
                    }
                    composable(Routes.SEARCH) {
                        SearchScreen(onOpenProfile = { navController.navigate(Routes.buildProfileRoute(it)) })
                    }
                    composable(Routes.MESSAGES) {
                        // myUserId is empty until the session is Authenticated.
                        MessagesScreen(
                            myUserId = currentUserId,
                            onConversationClick = { scope.launch { openConversationForCachedUser(authUseCases, navController, it) } },
                            onNewMessage = { navController.navigate(Routes.SEARCH_PROFILE) },
                        )
                    }
                    composable(Routes.SEARCH_PROFILE) {
                        SearchProfileScreen(
                            onBack = { navController.popBackStack() },
                            onProfileClick = { scope.launch { openChatWithTargetFromList(authUseCases, it, chatRepository, navController) } },
                        )
                    }
                    // Both chat arguments fall back to empty strings when absent.
                    composable(Routes.CHAT) { entry ->
                        ChatScreen(
                            convId = entry.arguments?.getString("convId").orEmpty(),
                            myId = entry.arguments?.getString("myId").orEmpty(),
                            onBack = { navController.popBackStack() },
                        )
                    }
                    // userId is optional and defaults to null. An entry without it is the user's
                    // own profile, the same rule isOwnProfile and navigateBottom use.
                    composable(
                        Routes.PROFILE,
                        arguments = listOf(navArgument("userId") { type = NavType.StringType; nullable = true; defaultValue = null }),
                    ) { entry ->
                        ProfileScreen(
                            userId = entry.arguments?.getString("userId"),
                            onNavigateToPlanes = { navController.navigate(Routes.PLANES) },
                            onNavigateToSettings = { navController.navigate(Routes.SETTINGS) },
                            onOpenConnections = { navController.navigate(Routes.buildConnectionsRoute(it)) },
                            onOpenChat = openChat,
                            onBack = { navController.popBackStack() },
                        )
                    }
                    // myProfileId is read from the route built by buildConnectionsRoute and is
                    // empty if absent.
                    composable(Routes.CONNECTIONS) { entry ->
                        ConnectionsScreen(
                            myProfileId = entry.arguments?.getString("myProfileId").orEmpty(),
                            onBack = { navController.popBackStack() },
                            onViewProfile = { navController.navigate(Routes.buildProfileRoute(it)) },
                        )
                    }
                    // Receives the same NotificationViewModel that feeds the header's unread
                    // count. myProfileId stays empty until the profile lookup above succeeds.
                    composable(Routes.NOTIFICATIONS) {
                        NotificationsScreen(
                            viewModel = notificationViewModel,
                            profileId = myProfileId,
                            onBack = { navController.popBackStack() },
                            onOpenChat = { scope.launch { openConversationForCachedUser(authUseCases, navController, it) } },
                            onOpenConnections = { navController.navigate(Routes.buildConnectionsRoute(myProfileId)) },
                        )
                    }
                    // After logout the whole back stack is cleared, so Back from LOGIN cannot
                    // reach a signed-in screen.
                    composable(Routes.SETTINGS) {
                        // Created inside the destination, so the view model belongs to the
                        // SETTINGS back stack entry and is cleared when that entry is popped. It
                        // gets the application context rather than the Activity.
                        SettingsScreen(
                            viewModel = viewModel { SettingsViewModel(authUseCases, context.applicationContext) },
                            onBack = { navController.popBackStack() },
                            onOpenRadarTerms = { navController.navigate(Routes.RADAR_TERMS) },
                            onLoggedOut = { navController.navigate(Routes.LOGIN) { popUpTo(0) { inclusive = true } } },
                        )
                    }
                    composable(Routes.RADAR_TERMS) {
                        RadarTermsScreen(onBack = { navController.popBackStack() })
                    }
                    composable(Routes.PLANES) {
                        PlanesScreen(
                            viewModel = viewModel {
                                // Like SettingsViewModel, this belongs to the PLANES entry; both
                                // dependencies come from AppModule with the application context.
                                PlanesViewModel(AppModule.provideBillingManager(context.applicationContext), AppModule.providePlanRepository())
                            },
                            onBack = { navController.popBackStack() },
                        )
                    }
                }
            }
        }
    }
}
