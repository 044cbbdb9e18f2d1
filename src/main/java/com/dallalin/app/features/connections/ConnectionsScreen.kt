/*
 * Shows one profile's connections. On entry it checks whether that profile belongs to the
 * signed-in user, asks ConnectionViewModel to load pending requests (own profile only) and
 * accepted connections, and renders both lists from the view model's state. Each card fetches the
 * other party's row from the Supabase "profiles" table through rememberConnectionProfile, so the
 * list appears before names and avatars arrive. Accept and reject actions go back through the view
 * model. Tapping a card or its view-profile button passes the other party's user id, not its
 * profile id, to onViewProfile.
 */
package com.dallalin.app.features.connections

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.dto.ConnectionDTO
import com.dallalin.app.data.dto.ProfileDTO
import com.dallalin.app.ui.components.responsiveHorizontalPadding
import com.dallalin.app.ui.theme.DallaLinColors
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.CancellationException

/**
 * Background for the whole screen: the top bar surface, the Scaffold container and the Box behind
 * the list all use it, so they read as one surface.
 */
private val ConnectionsBackground = Color(0xFF141B2C)

/**
 * Fill shared by PendingRequestCard and ConnectionCard.
 */
private val ConnectionsCard = Color(0xFF182235)

/**
 * Entry composable for a profile's connections. myProfileId is the profile being viewed, which may
 * not be the signed-in user's. onViewProfile receives a user id taken from the fetched profile,
 * and it defaults to a no-op.
 */
@Composable
fun ConnectionsScreen(
    myProfileId: String,
    onBack: () -> Unit,
    onViewProfile: (ownerUserId: String) -> Unit = {},
    viewModel: ConnectionViewModel = viewModel(),
) {
    // Recomposes whenever the view model publishes a new state, so the lists, counts and
    // per-request loading flags stay in step with it.
    val state by viewModel.state.collectAsState()
    val horizontalPadding = responsiveHorizontalPadding()

    // Starts as true, so the owner's labels and the pending section are assumed until the check
    // below says otherwise. It is remembered without a key, so it keeps its last value across
    // myProfileId changes.
    var isOwnConnections by remember { mutableStateOf(true) }

    // Runs once per myProfileId; a new id cancels the running block and starts it again. The
    // ownership check must finish before the loads, because it decides whether pending requests
    // are fetched at all.
    LaunchedEffect(myProfileId) {
        // Pending requests are only shown when the viewed profile belongs to the signed-in user
        try {
            // With nobody signed in, the lookup is skipped and isOwnConnections keeps its current
            // value.
            val currentUserId = SupabaseProvider.client.auth.currentUserOrNull()?.id
            if (currentUserId != null) {
                // Finds the signed-in user's profile rows by user_id. Only the first row's id is
                // compared, so the profile counts as own only when it equals myProfileId. An empty
                // result gives null, which never equals a String, so the result is false.
                val ownProfiles = SupabaseProvider.client.from("profiles")
                    .select(Columns.ALL) { filter { eq("user_id", currentUserId) } }
                    .decodeList<ProfileIdResult>()
                isOwnConnections = ownProfiles.firstOrNull()?.id == myProfileId
            }
        } catch (e: CancellationException) {
            // A new myProfileId cancelled this block; the new block loads its own lists.
            throw e
        } catch (_: Exception) {
            // A failed lookup falls back to the owner view, so the pending section is still
            // requested.
            isOwnConnections = true
        }

        // Pending requests are loaded only for the owner. Connections load in both cases.
        if (isOwnConnections) viewModel.loadPendingRequests(myProfileId)
        viewModel.loadMyConnections(myProfileId)
    }

    Scaffold(
        topBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = ConnectionsBackground,
                shadowElevation = 0.dp,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Regresar",
                            tint = Color.White,
                        )
                    }
                    Text(
                        text = "Conexiones",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        },
        containerColor = ConnectionsBackground,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(ConnectionsBackground),
            contentAlignment = Alignment.TopCenter,
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .widthIn(max = 760.dp)
                    .navigationBarsPadding()
                    .padding(horizontal = horizontalPadding),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The section and its heading appear only for the owner and only when at least one
                // request is pending. An empty list adds no items.
                if (isOwnConnections && state.pendingRequests.isNotEmpty()) {
                    item {
                        Text(
                            text = "Solicitudes pendientes (${state.pendingRequests.size})",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                    }
                    // LazyColumn keys must be unique within the list. A request without an id
                    // falls back to its requester's profile id, so two id-less requests from the
                    // same requester would collide. isLoading is true while the view model lists
                    // this connection's id as busy. Both callbacks read state.pendingRequests when
                    // the button is pressed, not when the card was composed.
                    items(
                        state.pendingRequests,
                        key = { it.id ?: it.requesterProfileId },
                    ) { connection ->
                        PendingRequestCard(
                            connection = connection,
                            isLoading = connection.id in state.actionLoadingConnectionIds,
                            onAccept = {
                                viewModel.respondToConnection(
                                    connection = connection,
                                    status = "accepted",
                                    myProfileId = myProfileId,
                                    pendingRequests = state.pendingRequests,
                                )
                            },
                            onReject = {
                                viewModel.respondToConnection(
                                    connection = connection,
                                    status = "rejected",
                                    myProfileId = myProfileId,
                                    pendingRequests = state.pendingRequests,
                                )
                            },
                            onViewProfile = onViewProfile,
                        )
                    }
                }

                // Heading with the connection count. The wording changes between the owner's view
                // and someone else's.
                item {
                    Text(
                        text = if (isOwnConnections) "Mis conexiones (${state.myConnections.size})" else "Conexiones (${state.myConnections.size})",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                    )
                }

                // An empty connection list shows a single message instead of cards, worded for
                // whoever owns the profile.
                if (state.myConnections.isEmpty()) {
                    item {
                        Text(
                            text = if (isOwnConnections) "Aún no tienes conexiones." else "Este usuario aún no tiene conexiones.",
                            color = DallaLinColors.TextSecondary,
                            fontSize = 14.sp,
                        )
                    }
                } else {
                    // Connections without an id are keyed by pairKey, which must also be unique
                    // among the listed connections.
                    items(
                        state.myConnections,
                        key = { it.id ?: it.pairKey },
                    ) { connection ->
                        ConnectionCard(
                            connection = connection,
                            myProfileId = myProfileId,
                            onViewProfile = onViewProfile,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Card for one incoming request. The other party is always the requester, because these requests
 * are addressed to the viewed profile. Until the profile fetch finishes, placeholder texts fill
 * the name and avatar.
 */
@Composable
fun PendingRequestCard(
    connection: ConnectionDTO,
    isLoading: Boolean,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onViewProfile: (ownerUserId: String) -> Unit,
) {
    // Null until the fetch returns, and still null if the id is blank or the query fails or finds
    // nothing.
    val otherProfile = rememberConnectionProfile(connection.requesterProfileId)
    // Navigation needs a non-blank user id. Without one, both the card click and the view-profile
    // button are disabled.
    val canViewProfile = otherProfile?.userId?.isNotBlank() == true

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = canViewProfile) {
                // Re-reads userId at click time. canViewProfile already gates the click, so this
                // only guards against null.
                otherProfile?.userId?.let { onViewProfile(it) }
            },
        shape = RoundedCornerShape(16.dp),
        color = ConnectionsCard,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no profile yet, the avatar falls back to the initial of "Usuario".
                ConnectionAvatar(
                    avatarUrl = otherProfile?.avatarUrl,
                    displayName = otherProfile?.displayName ?: "Usuario",
                )

                Spacer(Modifier.width(12.dp))

                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = otherProfile?.displayName ?: "Solicitud de conexión",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = "Quiere conectar contigo",
                        color = DallaLinColors.TextSecondary,
                        fontSize = 13.sp,
                    )
                    // Shows the text before the first "T" of createdAt, which is the date part of
                    // an ISO timestamp. A null createdAt gives an empty line, and a value without
                    // "T" is shown whole.
                    Text(
                        text = connection.createdAt.orEmpty().split("T").firstOrNull().orEmpty(),
                        color = DallaLinColors.TextSecondary,
                        fontSize = 12.sp,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Accept and Reject are both disabled while the view model is handling this
                // request, which stops a second response being sent before the first finishes.
                Button(
                    onClick = onAccept,
                    enabled = !isLoading,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DallaLinColors.Blue),
                ) {
                    Text("Aceptar", maxLines = 1)
                }

                OutlinedButton(
                    onClick = onReject,
                    enabled = !isLoading,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = Color.White,
                    ),
                ) {
                    Text("Rechazar", maxLines = 1)
                }

                // Same action as tapping the card, offered as an explicit button, with the same
                // enabled rule.
                OutlinedButton(
                    onClick = { otherProfile?.userId?.let { onViewProfile(it) } },
                    enabled = canViewProfile,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = Color.White,
                    ),
                ) {
                    Text("Ver perfil", maxLines = 1)
                }
            }
        }
    }
}

/**
 * Card for an accepted connection. The viewed profile may sit on either side of it, so the other
 * side is worked out first.
 */
@Composable
fun ConnectionCard(
    connection: ConnectionDTO,
    myProfileId: String,
    onViewProfile: (ownerUserId: String) -> Unit,
) {
    // If myProfileId is "p1" and the requester is "p1", the card shows the addressee. Otherwise
    // the requester is the other party. So the viewed profile is never shown as its own
    // connection.
    val otherProfileId = if (connection.requesterProfileId == myProfileId) {
        connection.addresseeProfileId
    } else {
        connection.requesterProfileId
    }
    // Fetched separately for each card. The result is keyed on otherProfileId, so a recycled row
    // never shows a previous profile.
    val otherProfile = rememberConnectionProfile(otherProfileId)
    val canViewProfile = otherProfile?.userId?.isNotBlank() == true

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = canViewProfile) {
                otherProfile?.userId?.let { onViewProfile(it) }
            },
        shape = RoundedCornerShape(16.dp),
        color = ConnectionsCard,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ConnectionAvatar(
                    avatarUrl = otherProfile?.avatarUrl,
                    displayName = otherProfile?.displayName ?: "Conectado",
                )

                Spacer(Modifier.width(12.dp))

                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = otherProfile?.displayName ?: "Conectado",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Falls back to a fixed line when the profile has no headline or has not
                    // loaded yet.
                    Text(
                        text = otherProfile?.headline ?: "Ya son conexiones",
                        color = DallaLinColors.TextSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Date part of respondedAt, cut at the first "T" as on the pending card. Null
                    // gives an empty line.
                    Text(
                        text = connection.respondedAt.orEmpty().split("T").firstOrNull().orEmpty(),
                        color = DallaLinColors.TextSecondary,
                        fontSize = 12.sp,
                    )
                }

                // Every card in this list gets the badge. The translucent fill uses the text
                // colour at 20% alpha.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFF4CAF50).copy(alpha = 0.2f),
                ) {
                    Text(
                        text = "Conexión activa",
                        color = Color(0xFF4CAF50),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // Full-width duplicate of the card click, enabled under the same rule as
            // canViewProfile.
            OutlinedButton(
                onClick = { otherProfile?.userId?.let { onViewProfile(it) } },
                enabled = canViewProfile,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.Transparent,
                    contentColor = Color.White,
                ),
            ) {
                // Decorative, so it has no content description; the button's text carries the
                // meaning.
                Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("Ver perfil")
            }
        }
    }
}

/**
 * 48 dp circular avatar on a blue gradient. The gradient shows behind the image while it loads and
 * behind the initial when there is no image.
 */
@Composable
private fun ConnectionAvatar(avatarUrl: String?, displayName: String) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(DallaLinColors.Blue, DallaLinColors.DarkBlue),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A null, empty or whitespace URL skips the image load and shows the initial instead.
        if (!avatarUrl.isNullOrBlank()) {
            // matchParentSize fills the 48 dp box without changing its measured size, and Crop
            // fills the circle without stretching non-square images.
            AsyncImage(
                model = avatarUrl,
                contentDescription = displayName,
                modifier = Modifier
                    .matchParentSize()
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The first character of the name, uppercased: "usuario" gives "U". An empty name
            // gives an empty string, leaving only the gradient.
            Text(
                text = displayName.take(1).uppercase(),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Loads one profile row by its id and returns it as Compose state. It gives null at first, then
 * the profile, and stays null on failure. Each caller issues its own query, and a card that leaves
 * and re-enters composition (as rows do when a LazyColumn scrolls) queries again.
 */
@Composable
private fun rememberConnectionProfile(profileId: String): ProfileDTO? {
    // Keyed on profileId, so a new id starts again from null instead of briefly showing the
    // previous id's profile.
    var profile by remember(profileId) { mutableStateOf<ProfileDTO?>(null) }

    // A new profileId cancels any fetch still running for the old id before the new one starts.
    LaunchedEffect(profileId) {
        // A blank id sends no request and the result stays null.
        if (profileId.isBlank()) return@LaunchedEffect
        try {
            // Filters on the primary id column. A missing row makes firstOrNull give null, the
            // same as no profile.
            profile = SupabaseProvider.client.from("profiles")
                .select(Columns.ALL) { filter { eq("id", profileId) } }
                .decodeList<ProfileDTO>()
                .firstOrNull()
        } catch (_: Exception) {
            // Any failure, such as a network or decoding error, leaves the card on its placeholder
            // texts.
            profile = null
        }
    }

    // Read during composition, so the caller recomposes when the fetch assigns a value.
    return profile
}
