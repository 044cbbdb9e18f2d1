/*
 * One conversation: a header with the other user's avatar, name and presence, the messages in
 * time order (mine on the right), and an input row to send text, an image or a document. Images
 * show inline; other files show as a link. While the device is offline, or after a timeout, a
 * panel with "Reintentar" takes the place of the messages. Each time the list changes, the
 * conversation is marked seen and its messages read.
 */
package com.dallalin.app.features.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dallalin.app.data.dto.MessageDTO
import com.dallalin.app.data.dto.ProfileDTO
import com.dallalin.app.data.repository.ChatRepository
import com.dallalin.app.data.repository.PresenceRepository
import com.dallalin.app.data.repository.getStatusText
import com.dallalin.app.features.message.ChatAvatar
import com.dallalin.app.ui.theme.DallaLinColors

/**
 * The default viewModel() ties the ChatViewModel to the nearest ViewModelStoreOwner, so it
 * outlives recompositions of this screen.
 */
@Composable
fun ChatScreen(
    convId: String,
    myId: String,
    onBack: () -> Unit,
    viewModel: ChatViewModel = viewModel()
) {
    val messages by viewModel.messages.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    val showTimeoutError by viewModel.showTimeoutError.collectAsState()
    // The draft is held with remember rather than rememberSaveable, so it lasts only as long as
    // this composition.
    var text by remember { mutableStateOf("") }
    // A picked file waits here, with its message type, until the user confirms or cancels.
    var pendingFile by remember { mutableStateOf<Pair<Uri, String>?>(null) }
    // Shared with the effect below, which scrolls it to the newest message.
    val listState = rememberLazyListState()

    // Keyed on convId, so observation starts once per conversation and restarts only if the id
    // changes.
    LaunchedEffect(convId) { viewModel.observeChatMessages(convId) }
    // Keyed on the list size, so it runs when messages are added or removed but not when a message
    // changes in place; for example, going from 5 to 6 messages marks the conversation read with
    // the sixth message's createdAt and jumps to index 5.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            viewModel.markConversationAsRead(convId, myId, messages.last().createdAt)
            // scrollToItem jumps without animation; the isNotEmpty check keeps the index from
            // being -1.
            listState.scrollToItem(messages.size - 1)
        }
    }

    // Starts at null and is rebuilt only when convId changes; while it is null, the header shows
    // the fallback name and an empty status line, and it stays null when no other user id comes
    // back.
    val other by produceState<Pair<ProfileDTO?, String>?>(null, convId) {
        val otherId = viewModel.getOtherUserId(convId, myId)
        if (otherId.isNotEmpty()) {
            // Only the profile fetch is wrapped, so a failed profile still leaves the status text
            // computed.
            val profile = runCatching { ChatRepository().getProfile(otherId) }.getOrNull()
            // getLastSeen returns null on any error, which getStatusText turns into
            // "Desconectado"; the text is worked out once here and does not refresh while the
            // screen stays open.
            value = profile to getStatusText(PresenceRepository().getLastSeen(otherId))
        }
    }

    // GetContent gives a null uri when the picker is closed without a choice, so nothing is
    // queued.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) pendingFile = uri to "IMAGE"
    }
    val pickDocument = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) pendingFile = uri to "DOCUMENT"
    }

    // imePadding on the outer column lifts the input row above the keyboard, and the weighted
    // message area shrinks to make room.
    Column(modifier = Modifier.fillMaxSize().background(DallaLinColors.DarkBackground).statusBarsPadding().imePadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().background(DallaLinColors.CardBackgroundDark).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = ChatScreenLambdas.backArrowIcon)
            // "Usuario" is used both while the profile is loading and when no profile was found.
            val name = other?.first?.displayName ?: "Usuario"
            ChatAvatar(other?.first?.avatarUrl, name, 40)
            Spacer(modifier = Modifier.width(10.dp))
            Column {
                Text(name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(other?.second.orEmpty(), color = DallaLinColors.TextSecondary, fontSize = 12.sp)
            }
        }

        // weight(1f) gives this box all the height left between the header and the input row.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Being offline is checked first, so when both flags are set the no-connection notice
            // wins over the timeout message.
            if (!isOnline || showTimeoutError) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (!isOnline) {
                        ChatScreenLambdas.noConnectionNotice(this)
                    } else {
                        // The timeout badge uses the same 72 dp circle with the icon's colour at
                        // 15% alpha as the offline notice, in amber instead of red.
                        Surface(
                            modifier = Modifier.size(72.dp),
                            shape = CircleShape,
                            color = Color(0xFFEAB308).copy(alpha = 0.15f),
                            content = ChatScreenLambdas.hourglassIcon
                        )
                        Spacer(modifier = Modifier.height(20.dp))
                        Text("La conexión tardó demasiado", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // Both panels share this one button, which retries with the current
                    // conversation id.
                    Button(
                        onClick = { viewModel.retryConnection(convId) },
                        content = ChatScreenLambdas.retryIconAndLabel
                    )
                }
            } else {
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                    // Keying by message id lets rows keep their identity when the whole list is
                    // re-emitted after each change.
                    items(messages, key = { it.id ?: 0L }) { message ->
                        MessageBubble(message, mine = message.senderId == myId)
                    }
                }
                // The spinner is drawn over the list, centred in the box, without hiding the
                // messages beneath it.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = DallaLinColors.LimeGreen)
                }
            }
        }

        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pickImage.launch("image/*") }) {
                Icon(Icons.Filled.Image, contentDescription = "Enviar imagen", tint = DallaLinColors.SkyBlue)
            }
            // The document picker is limited to the PDF MIME type.
            IconButton(onClick = { pickDocument.launch("application/pdf") }) {
                Icon(Icons.Filled.AttachFile, contentDescription = "Enviar documento", tint = DallaLinColors.SkyBlue)
            }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text("Escribe un mensaje...", color = DallaLinColors.TextTertiary) },
                shape = RoundedCornerShape(20.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = DallaLinColors.InputBackground,
                    unfocusedContainerColor = DallaLinColors.InputBackground
                ),
                modifier = Modifier.weight(1f)
            )
            // The field is cleared as soon as the call is made, without waiting for the send to
            // finish; the text is passed as it stands.
            IconButton(onClick = { viewModel.sendMessage(convId, myId, text); text = "" }) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar mensaje", tint = DallaLinColors.LimeGreen)
            }
        }
    }

    // The dialog shows whenever a file is pending; confirming, cancelling and dismissing all clear
    // pendingFile, and the stored type picks both the title and the message type sent.
    pendingFile?.let { (uri, type) ->
        AlertDialog(
            onDismissRequest = { pendingFile = null },
            title = { Text(if (type == "IMAGE") "¿Enviar imagen?" else "¿Enviar documento?") },
            confirmButton = {
                Button(
                    onClick = { viewModel.uploadFileAndSendMessage(convId, myId, uri, type); pendingFile = null },
                    content = ChatScreenLambdas.sendLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingFile = null }, content = ChatScreenLambdas.cancelLabel)
            }
        )
    }
}

/**
 * A message bubble: text as is, an image inline, any other file as a link that opens it.
 */
@Composable
private fun MessageBubble(message: MessageDTO, mine: Boolean) {
    // Read during composition because a CompositionLocal cannot be read inside the click lambda.
    val uriHandler = LocalUriHandler.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start
    ) {
        // The 280 dp cap makes long text wrap instead of stretching the bubble across the screen.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (mine) DallaLinColors.DarkGreen else DallaLinColors.CardBackground,
            modifier = Modifier.widthIn(max = 280.dp)
        ) {
            // Only "TEXT" and "IMAGE" are matched; every other type, "DOCUMENT" included, falls
            // through to the link, which opens content as a URI.
            when (message.type) {
                "TEXT" -> Text(message.content, color = Color.White, modifier = Modifier.padding(12.dp))
                "IMAGE" -> AsyncImage(
                    model = message.content,
                    contentDescription = "Imagen",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(220.dp)
                )
                else -> Text(
                    "📎 Documento",
                    color = DallaLinColors.SkyBlue,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier.clickable { uriHandler.openUri(message.content) }.padding(12.dp)
                )
            }
        }
    }
}
