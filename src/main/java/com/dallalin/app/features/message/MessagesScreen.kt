/*
 * The "Mensajes" tab: my conversations, newest first, each row with the other user's avatar and
 * name, the last message, its time and an unread mark. The list loads when the user id is known
 * and again on every resume, so coming back from a chat shows the new last message and clears the
 * mark. A row tap marks the conversation read and hands its id to onConversationClick; the
 * "Nuevo mensaje" button hands over to onNewMessage.
 */
package com.dallalin.app.features.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.dallalin.app.core.utils.DateTimeUtils
import com.dallalin.app.data.dto.ConversationDTO
import com.dallalin.app.data.dto.ProfileDTO
import com.dallalin.app.data.repository.ChatRepository
import com.dallalin.app.ui.theme.DallaLinColors
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * All screen state lives in remember, so it is rebuilt empty each time the screen re-enters
 * composition, and the resume observer then fills it again. With an empty myUserId nothing loads
 * and the empty-state text stays.
 */
@Composable
fun MessagesScreen(
    myUserId: String,
    onConversationClick: (String) -> Unit,
    onNewMessage: () -> Unit
) {
    // State is shared by hand. The loader writes conversations, isLoading and refreshVersion, and
    // each row reads refreshVersion to know when to reload its own profile and unread flag.
    val conversations = remember { mutableStateOf<List<ConversationDTO>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val refreshVersion = remember { mutableIntStateOf(0) }
    // Conversation ids whose unread mark has been cleared locally; the whole set is passed to
    // every row.
    val clearedConversationIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // One repository serves the list load and the row handlers given here; ConversationItem
    // creates its own separately.
    val repository = remember { ChatRepository() }
    // Loads started from the observer run in this composition scope, so they are cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Every resume reloads the list (the first ON_RESUME also gives the initial load).
    DisposableEffect(lifecycleOwner, myUserId) {
        // Adding an observer to a lifecycle that is already resumed replays ON_RESUME. So when
        // myUserId changes and the effect re-registers, the list loads again at once.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && myUserId.isNotEmpty()) {
                scope.launch {
                    conversationsObserverLoad(myUserId, repository, isLoading, conversations, refreshVersion)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect needs a DisposableEffectResult as its last expression. Its dispose runs
        // when lifecycleOwner or myUserId changes or the screen leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Box(modifier = Modifier.fillMaxSize().background(DallaLinColors.DarkBackground)) {
        val items = conversations.value
        // The spinner shows only while loading with no items. A reload over an existing list keeps
        // that list visible, and with no items and no load the empty text shows instead.
        if (isLoading.value && items.isEmpty()) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = DallaLinColors.LimeGreen)
        } else if (items.isEmpty()) {
            Text(
                "Aún no tienes conversaciones",
                color = DallaLinColors.TextSecondary,
                modifier = Modifier.align(Alignment.Center)
            )
        }
        // The list is always composed over the spinner or empty text, which stay visible because
        // an empty list draws nothing.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keys come from conversation ids, with a null id mapped to an empty string, so rows
            // keep their state when the order changes.
            items(
                count = items.size,
                key = ItemKeyAt({ it.id ?: "" }, items),
                contentType = ItemContentTypeAt(NullItemContentType, items)
            ) { index ->
                ConversationListItem(
                    items = items,
                    index = index,
                    myUserId = myUserId,
                    clearedConversationIds = clearedConversationIds,
                    repository = repository,
                    scope = scope,
                    onConversationClick = onConversationClick,
                    refreshVersion = refreshVersion
                )
            }
        }
        // Aligned to the bottom end of the Box, so the button floats over the list.
        FloatingActionButton(
            onClick = onNewMessage,
            containerColor = DallaLinColors.LimeGreen,
            contentColor = DallaLinColors.DarkBackground,
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            content = MessagesScreenLambdas.newMessageIcon
        )
    }
}

/**
 * One conversation row. The other user's profile and the unread state load again whenever
 * refreshVersion changes; a row cleared by a tap shows no unread mark.
 */
@Composable
fun ConversationItem(
    conversationId: String,
    myUserId: String,
    otherUserId: String,
    lastMessage: String,
    updatedAt: String?,
    refreshVersion: Int,
    isCleared: Boolean,
    onClick: () -> Unit
) {
    // Each row owns its own repository, separate from the one held by the screen.
    val repository = remember { ChatRepository() }
    // This restarts when the other user or refreshVersion changes, so every successful list load
    // refetches profiles. A failure leaves null, which shows "Usuario" with the initial U.
    val profile by produceState<ProfileDTO?>(null, otherUserId, refreshVersion) {
        value = runCatching { repository.getProfile(otherUserId) }.getOrNull()
    }
    // A row is unread when any message from the other user is not yet read; my own unread messages
    // do not count. Any error gives false, so a failed fetch hides the mark.
    val hasUnread by produceState(false, conversationId, refreshVersion) {
        value = runCatching {
            repository.getMessages(conversationId).any { !it.isRead && it.senderId != myUserId }
        }.getOrDefault(false)
    }
    // A null or unparsable updatedAt gives an empty string. Otherwise the time is shown as HH:mm
    // in the device's zone, for example 14:05, with no date even for older conversations.
    val time = DateTimeUtils.parseStringToInstant(updatedAt)
        ?.atZone(ZoneId.systemDefault())?.format(DateTimeFormatter.ofPattern("HH:mm")).orEmpty()
    val name = profile?.displayName ?: "Usuario"

    // clickable comes before padding, so the whole padded row is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ChatAvatar(profile?.avatarUrl, name, 52)
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = 1)
            Text(
                lastMessage,
                color = DallaLinColors.TextSecondary,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Center) {
            Text(time, color = DallaLinColors.TextTertiary, fontSize = 12.sp)
            // The mark needs the server to report unread and the row not to be cleared, so a
            // tapped row loses its mark at once without waiting for a reload.
            if (hasUnread && !isCleared) {
                Box(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(DallaLinColors.LimeGreen)
                )
            }
        }
    }
}

/**
 * Round avatar: the picture when there is one, else the name's initial.
 */
@Composable
internal fun ChatAvatar(avatarUrl: String?, name: String, sizeDp: Int) {
    // Clipping comes before the background, so the navy fill is drawn as a circle.
    Box(
        modifier = Modifier.size(sizeDp.dp).clip(CircleShape).background(DallaLinColors.MediumNavy),
        contentAlignment = Alignment.Center
    ) {
        // A blank URL counts as missing and falls back to the initial.
        if (!avatarUrl.isNullOrBlank()) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // take(1) on an empty name gives an empty string, which leaves the circle blank.
            Text(name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Loads my conversations into the screen state and bumps refreshVersion so every row reloads.
 */
suspend fun loadConversations(
    myUserId: String,
    repository: ChatRepository,
    isLoading: MutableState<Boolean>,
    conversations: MutableState<List<ConversationDTO>>,
    refreshVersion: MutableIntState
) {
    // Set before the fetch so the spinner can show while the list is still empty.
    isLoading.value = true
    try {
        conversations.value = repository.getMyConversations(myUserId)
        // Bumped only on success. Each row keys its produceState on this value, so a good reload
        // refetches every row's profile and unread flag, while a failure leaves the rows as they
        // were.
        refreshVersion.intValue++
    } catch (e: Exception) {
        // A failure is only logged, and conversations keeps its previous value.
        android.util.Log.e("MessagesScreen", "Error cargando conversaciones: ${e.message}")
    } finally {
        // Set in finally, so the spinner also stops after an error.
        isLoading.value = false
    }
}
