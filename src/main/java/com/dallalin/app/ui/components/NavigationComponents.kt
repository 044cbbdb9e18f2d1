/*
 * Draws the app's top header and bottom navigation bar in Jetpack Compose. Both are driven by a
 * route string that the caller passes in. MainHeader shows a compact title row on the "messages"
 * route and, on every other route, a greeting with a notification bell and an avatar. BottomNavBar
 * lays out five BottomNavItem entries and only reports taps by handing a route string to
 * onNavClick, so the caller does the actual navigation. Both use the private surface colours, so
 * the header and the bar switch to the same darker surface together on "messages".
 */
package com.dallalin.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DynamicFeed
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dallalin.app.R

// Superficie oscura para la pantalla de mensajes
private val MessagesSurface = Color(0xFF141B2C)
// Bottom nav color
private val DefaultNavSurface = Color(0xFF101725)

/**
 * Renders the top bar for the current route. The notification and profile actions are only
 * composed on non-messages routes. unreadNotificationsCount drives both the badge and the bell
 * tint.
 */
@Composable
fun MainHeader(
    currentRoute: String,
    displayName: String,
    avatarUrl: String?,
    onNavigateToPlanes:        () -> Unit,
    onNavigateToProfile:       () -> Unit,
    onNavigateToNotifications: () -> Unit = {},  // acción de la campana de notificaciones
    unreadNotificationsCount:  Int        = 0    // número de notificaciones sin leer (badge)
) {
    // Only the exact string "messages" counts here. Any other route, including an unknown one,
    // gets the greeting layout on a transparent surface.
    val isMessages = currentRoute == "messages"
    val headerColor = if (isMessages) MessagesSurface else Color.Transparent
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = headerColor
    ) {
        if (isMessages) {
            Row(
                modifier = Modifier
                    .statusBarsPadding()
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The messages layout shows only this title, so onNavigateToProfile and
                // onNavigateToNotifications cannot be triggered while on that route.
                Text("Chats", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            Row(
                modifier = Modifier
                    .statusBarsPadding()
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    // This is the small greeting line for each route. A route outside the three
                    // listed gives an empty string, so the Text is still composed but shows
                    // nothing.
                    Text(
                        text = when (currentRoute) {
                            "home" -> "Bienvenido,"
                            "search" -> "Explora,"
                            "radar_link" -> "Descubre oportunidades"
                            else -> ""
                        },
                        color = Color(0xFF8E9BB1),
                        fontSize = 14.sp
                    )
                    // Only "home" shows the caller's displayName. "search" and "radar_link" use
                    // fixed titles, and any other route leaves this line empty.
                    Text(
                        text = when (currentRoute) {
                            "home" -> displayName
                            "search" -> "Servicios & Emprendedores"
                            "radar_link" -> "Bizz"
                            else -> ""
                        },
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Row con campana de notificaciones + avatar de perfil
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Campana de notificaciones con badge de no leídas
                    BadgedBox(
                        badge = {
                            if (unreadNotificationsCount > 0) {
                                // The badge is composed only for a positive count. Zero or a
                                // negative value leaves the bell without a badge.
                                Badge(containerColor = Color(0xFFFF5A60)) {
                                    // coerceAtMost caps the shown number, so 150 unread reads "99"
                                    // while 7 reads "7".
                                    Text(
                                        text = unreadNotificationsCount.coerceAtMost(99).toString(),
                                        color = Color.White
                                    )
                                }
                            }
                        }
                    ) {
                        IconButton(onClick = onNavigateToNotifications) {
                            // The tint also depends on a positive unread count, so the bell is
                            // highlighted exactly when the badge is shown.
                            Icon(
                                imageVector = Icons.Outlined.Notifications,
                                contentDescription = "Notificaciones",
                                modifier = Modifier.size(24.dp),
                                tint = if (unreadNotificationsCount > 0) Color(0xFF1CA8FF) else Color(0xFF8E9BB1)
                            )
                        }
                    }
                    Spacer(Modifier.width(6.dp))
                    // Avatar de perfil
                    Box(
                        modifier = Modifier.size(42.dp).clip(CircleShape)
                            .background(Color(0xFF23314D)).clickable { onNavigateToProfile() },
                        contentAlignment = Alignment.Center
                    ) {
                        // isNullOrBlank treats null, empty and whitespace-only URLs the same way.
                        // All of them fall back to initials instead of being passed to AsyncImage.
                        if (!avatarUrl.isNullOrBlank()) {
                            AsyncImage(
                                model = avatarUrl, contentDescription = displayName,
                                modifier = Modifier.fillMaxSize().clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            // take(2) tolerates short names: "ana" gives "AN", "J" gives "J", and
                            // an empty displayName leaves the circle blank.
                            Text(
                                text = displayName.take(2).uppercase(),
                                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the five-item bottom bar. Each item's selected state comes from comparing currentRoute
 * with that item's route. A tap only forwards a route string through onNavClick.
 */
@Composable
fun BottomNavBar(
    modifier: Modifier = Modifier,
    currentRoute: String,
    unreadMessagesCount: Int = 0,  // número de mensajes no leídos (badge)
    isOwnProfile: Boolean = true,
    onNavClick: (String) -> Unit = {}
) {
    // This uses the same "messages" test as MainHeader, so the bar and the header change surface
    // colour together.
    val navColor = if (currentRoute == "messages") MessagesSurface else DefaultNavSurface
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = navColor,
        tonalElevation = 0.dp
    ) {
        Row(
            modifier = Modifier
                .navigationBarsPadding()
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the Radar item passes iconRes, so it draws a drawable image instead of the Home
            // vector. Its selected state then changes only the label colour.
            BottomNavItem(Icons.Outlined.Home,           "Radar",    currentRoute == "home",       iconRes = R.drawable.bimcat, onClick = { onNavClick("home") })
            BottomNavItem(Icons.Outlined.DynamicFeed,    "Bizz",     currentRoute == "radar_link", onClick = { onNavClick("radar_link") })
            BottomNavItem(Icons.Outlined.Search,         "Buscar",   currentRoute == "search",     onClick = { onNavClick("search") })
            // Mensajes con badge de no leídos
            BottomNavItem(Icons.Outlined.ChatBubbleOutline, "Mensajes", currentRoute == "messages", badge = if (unreadMessagesCount > 0) unreadMessagesCount else null, onClick = { onNavClick("messages") })
            // Perfil is selected for any route that starts with "profile", but only when
            // isOwnProfile is true, so viewing someone else's profile highlights no item. The tap
            // forwards the string exactly as written here.
            BottomNavItem(Icons.Outlined.PersonOutline,  "Perfil",   currentRoute.startsWith("profile") && isOwnProfile, onClick = { onNavClick("profile?userId={userId}") })
        }
    }
}

/**
 * Draws one bar entry: an icon or image with an optional count badge, and a label below it.
 * Selection only recolours the vector icon and the label.
 */
@Composable
fun BottomNavItem(
    iconVector: ImageVector,
    label: String,
    isSelected: Boolean,
    badge: Int? = null,
    iconRes: Int? = null,
    onClick: () -> Unit = {}
) {
    // The clickable modifier sits on the whole Column, so the icon, badge and label all share one
    // tap target.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BadgedBox(
            badge = {
                if (badge != null && badge > 0) {
                    // Both null and non-positive values skip the badge. That means BottomNavBar
                    // mapping zero to null and a direct caller passing 0 behave the same.
                    Badge(containerColor = Color(0xFFFF5A60)) {
                        // Uses the same 99 cap as the header badge, with smaller text to fit the
                        // bar.
                        Text(badge.coerceAtMost(99).toString(), color = Color.White, fontSize = 10.sp)
                    }
                }
            }
        ) {
            // When iconRes is given, it wins and iconVector is ignored. Because the Image is drawn
            // without a tint, it looks the same whether or not the item is selected.
            if (iconRes != null) {
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = label,
                    modifier = Modifier.size(22.dp)
                )
            } else {
                Icon(
                    imageVector = iconVector, contentDescription = label,
                    modifier = Modifier.size(22.dp),
                    tint = if (isSelected) Color(0xFF8CC837) else Color(0xFF8E9BB1)
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // The label is always coloured from isSelected, so it is the one selection cue that every
        // item has, including the image-based one.
        Text(
            text = label,
            color = if (isSelected) Color(0xFF8CC837) else Color(0xFF8E9BB1),
            fontSize = 10.sp
        )
    }
}
