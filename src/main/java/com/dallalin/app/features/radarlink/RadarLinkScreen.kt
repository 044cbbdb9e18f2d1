/*
 * Renders a feed of service posts from the view model's state: it refreshes on entry, loads more
 * pages as the user scrolls, and shows errors in a snackbar. The screen shows one of three things:
 * a spinner, an empty message or a lazy list of post cards. Each card keeps its own UI state:
 * whether comments are expanded, the draft text and the comment being answered. User actions go
 * back up as callbacks. Profile taps go to the caller, while likes and comments go to the view
 * model, whose pending-id sets disable the matching buttons. Comments are threaded one level deep,
 * with replies indented under their top-level comment.
 */
package com.dallalin.app.features.radarlink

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
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dallalin.app.ui.components.responsiveHorizontalPadding
import com.dallalin.app.ui.theme.DallaLinColors
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Shows the list of services published by professionals, with likes and comments.
 */
@Composable
fun RadarLinkScreen(
    onViewProfile: (String) -> Unit,
    vm: RadarLinkViewModel = viewModel(),
) {
    // Every new state emitted by the view model recomposes the screen, so all branches below read
    // the latest posts, flags and error.
    val state by vm.state.collectAsState()
    val padding = responsiveHorizontalPadding()
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // Starts at -1 so that it never equals a real post count before the first accepted request. It
    // changes only when the view model returns true, and is passed back on every check so the next
    // decision can see which count was last requested.
    var lastLoadMoreRequestItemCount by remember { mutableIntStateOf(-1) }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }

    // Emits true once the user has scrolled away from the top and is within two items of the end.
    LaunchedEffect(listState) {
        // The block is read again after every layout change. With 20 items, a last visible index
        // of 18 gives 18 >= 20 - 2, so it is near the end. The away-from-top condition stops a
        // short list from triggering at once: with 3 items all on screen, index 2 >= 1 would
        // otherwise be true. The offset is in pixels. Because of distinctUntilChanged, the
        // collector runs only when the value flips, so staying near the end does not request again
        // until the user scrolls back out.
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            val lastVisibleItemIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            val userMovedAwayFromTop = listState.firstVisibleItemIndex > 0 ||
                listState.firstVisibleItemScrollOffset > 80
            userMovedAwayFromTop &&
                lastVisibleItemIndex >= layoutInfo.totalItemsCount - 2
        }
            .distinctUntilChanged()
            .collect { nearEnd ->
                if (
                    vm.loadNextPageIfNeeded(
                        currentPostCount = vm.state.value.posts.size,
                        nearEnd = nearEnd,
                        lastRequestedPostCount = lastLoadMoreRequestItemCount,
                    )
                ) {
                    // Reads vm.state.value, not the collected state, because this coroutine
                    // outlives single compositions and needs the current count at the moment the
                    // request was accepted.
                    lastLoadMoreRequestItemCount = vm.state.value.posts.size
                }
            }
    }

    // Keyed on the error text, so only a new value relaunches the effect. The same message twice
    // in a row shows once, and a new error cancels a snackbar that is still showing. Messages are
    // cut to 220 characters.
    LaunchedEffect(state.error) {
        state.error?.let { snackbarHostState.showSnackbar(it.take(220)) }
    }

    // The outer Box lets the snackbar overlay the bottom of the content instead of taking space in
    // the column.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Capped at 760 dp like the list, so the title stays centred over the feed on wide
            // screens.
            Text(
                text = "Bizz",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(start = padding, top = 8.dp, end = padding, bottom = 12.dp),
            )

            // The full-screen spinner appears only when nothing is loaded yet. A refresh with
            // posts already present keeps the list on screen.
            if (state.loading && state.posts.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = DallaLinColors.LimeGreen)
                }
            } else if (state.posts.isEmpty()) {
                // With no posts, an error message replaces the placeholder text, while the same
                // error also goes to the snackbar.
                Box(
                    Modifier.weight(1f).fillMaxWidth().padding(padding),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = state.error ?: "Todavía no hay servicios publicados.",
                        fontSize = 15.sp,
                        color = DallaLinColors.TextSecondary,
                    )
                }
            } else {
                // weight(1f) gives the list all the height left under the title. Its listState is
                // the same object the paging observer reads.
                LazyColumn(
                    modifier = Modifier
                        .widthIn(max = 760.dp)
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = padding),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Stable keys keep each card's remembered state, such as expanded comments and
                    // draft text, with its own post when posts are added or reordered. When the id
                    // is null, the key falls back to profile id plus title.
                    items(
                        state.posts,
                        key = { post ->
                            post.service.id ?: "${post.service.profileId}-${post.service.title}"
                        },
                    ) { post ->
                        RadarLinkPostCard(
                            post = post,
                            likePending = post.service.id in state.pendingLikes,
                            commentPending = post.service.id in state.pendingComments,
                            onProfile = { onViewProfile(post.service.profileId) },
                            onLike = { vm.toggleLike(post) },
                            onComment = { text, parentCommentId ->
                                vm.addComment(post, text, parentCommentId)
                            },
                        )
                    }
                    // This footer is a real list item, so it counts in totalItemsCount when the
                    // near-end check runs.
                    if (state.loadingMore) {
                        item(key = "radar_link_loading_more") {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(color = DallaLinColors.LimeGreen)
                            }
                        }
                    }
                }
            }
        }

        // Placed last in the Box so it draws above the list, at the bottom centre with the same
        // side padding.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = padding),
        )
    }
}

/**
 * Draws one post: author header, title, description, optional image, like and comment actions, and
 * an expandable comment thread with a composer. It changes no data itself. Every change goes out
 * through onLike and onComment.
 */
@Composable
private fun RadarLinkPostCard(
    post: RadarLinkPost,
    likePending: Boolean,
    commentPending: Boolean,
    onProfile: () -> Unit,
    onLike: () -> Unit,
    onComment: (String, String?) -> Unit,
) {
    // These are plain remember values inside a lazy item, so they can be lost when the card is
    // scrolled far enough to leave composition.
    var commentsExpanded by remember { mutableStateOf(false) }
    var commentText by remember { mutableStateOf("") }
    // Always holds a top-level comment, because reply buttons on replies also set their parent.
    // Its id is sent as parentCommentId.
    var replyTo by remember { mutableStateOf<RadarLinkComment?>(null) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = DallaLinColors.CardBackgroundDark.copy(alpha = 0.96f),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // The whole header row opens the profile, not just the avatar.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onProfile),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The background fills the 44 dp circle whenever no image is drawn, for example
                // while loading or when avatarUrl is null.
                AsyncImage(
                    model = post.profile.avatarUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(DallaLinColors.InputBackground),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = post.profile.displayName ?: "",
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank headline counts as missing, so the label falls back to the generic
                    // text.
                    Text(
                        text = post.profile.headline?.takeIf { it.isNotBlank() } ?: "Profesional",
                        fontSize = 12.sp,
                        color = DallaLinColors.TextSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The city label appears only for a non-blank value and sits at the right of the
                // header.
                post.profile.city
                    ?.takeIf { it.isNotBlank() }
                    ?.let { city ->
                        Text(
                            text = city,
                            fontSize = 11.sp,
                            color = DallaLinColors.TextTertiary,
                            maxLines = 1,
                        )
                    }
            }

            Spacer(Modifier.height(12.dp))
            Text(
                text = post.service.title,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = post.service.description,
                fontSize = 14.sp,
                color = DallaLinColors.TextSecondary,
            )

            // The image shows only for a non-blank URL. Fit with a 360 dp height cap keeps the
            // whole image visible, so it is scaled down rather than cropped.
            post.service.mediaUrl
                ?.takeIf { it.isNotBlank() }
                ?.let { mediaUrl ->
                    Spacer(Modifier.height(12.dp))
                    AsyncImage(
                        model = mediaUrl,
                        contentDescription = "Trabajo realizado",
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 360.dp)
                            .clip(RoundedCornerShape(14.dp)),
                        contentScale = ContentScale.Fit,
                    )
                }

            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled while a like request for this service is pending, so repeated taps
                // cannot queue conflicting toggles.
                TextButton(
                    onClick = onLike,
                    enabled = !likePending,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                ) {
                    // Icon and tint follow likedByMe from the post, so they change only when the
                    // view model publishes an updated post.
                    Icon(
                        imageVector = if (post.likedByMe) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = "Me gusta",
                        tint = if (post.likedByMe) Color(0xFFFF647C) else Color.White,
                    )
                    Spacer(Modifier.width(5.dp))
                    Text("Me gusta ${post.likesCount}", color = Color.White, maxLines = 1)
                }
                // This button only opens or closes the thread. Its count is post.comments.size,
                // which includes replies.
                TextButton(
                    onClick = { commentsExpanded = !commentsExpanded },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                ) {
                    Text("Comentar ${post.comments.size}", color = Color.White, maxLines = 1)
                }
            }

            // Only the last 8 top-level comments in list order are shown, each with all its
            // replies. With 12 top-level comments, the first 4 and their replies are hidden, while
            // the button still shows the full total.
            if (commentsExpanded) {
                post.comments
                    .filter { it.parentCommentId == null }
                    .takeLast(8)
                    .forEach { comment ->
                        RadarLinkCommentRow(comment = comment, onReply = { replyTo = comment })
                        // Replies are answered in the thread of their top-level comment.
                        post.comments
                            .filter { it.parentCommentId == comment.id }
                            .forEach { reply ->
                                RadarLinkCommentRow(comment = reply, isReply = true, onReply = { replyTo = comment })
                            }
                    }
                // Tapping the banner clears the reply target, so the next send posts a top-level
                // comment.
                replyTo?.let { replying ->
                    Text(
                        text = "Respondiendo a ${replying.author?.displayName ?: "un comentario"} · Cancelar",
                        fontSize = 12.sp,
                        color = DallaLinColors.LimeGreen,
                        modifier = Modifier
                            .clickable { replyTo = null }
                            .padding(top = 4.dp, bottom = 2.dp),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An edit that would go over 2000 characters is dropped whole. A long paste
                    // therefore leaves the previous text unchanged rather than truncating it.
                    OutlinedTextField(
                        value = commentText,
                        onValueChange = { if (it.length <= 2000) commentText = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text(if (replyTo == null) "Escribe un comentario" else "Escribe una respuesta") },
                        singleLine = true,
                    )
                    // The text is sent as typed. The draft and reply target are cleared right
                    // after the callback, not when the view model finishes. Sending is blocked for
                    // blank text and while a comment for this service is pending.
                    TextButton(
                        onClick = {
                            onComment(commentText, replyTo?.id)
                            commentText = ""
                            replyTo = null
                        },
                        enabled = commentText.isNotBlank() && !commentPending,
                    ) {
                        Text("Enviar")
                    }
                }
            }
        }
    }
}

/**
 * Draws one comment bubble. Replies are indented and get a smaller avatar, and only top-level
 * comments get a reply button.
 */
@Composable
private fun RadarLinkCommentRow(
    comment: RadarLinkComment,
    isReply: Boolean = false,
    onReply: () -> Unit,
) {
    // The 28 dp start padding for replies is the visual cue that nests them under the comment
    // above.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (isReply) 28.dp else 0.dp, top = 5.dp, bottom = 5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Author and avatar may be null; the background fills the circle when no image is drawn.
        AsyncImage(
            model = comment.author?.avatarUrl,
            contentDescription = null,
            modifier = Modifier
                .size(if (isReply) 28.dp else 34.dp)
                .clip(CircleShape)
                .background(DallaLinColors.InputBackground),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Surface(
                color = DallaLinColors.InputBackground,
                shape = RoundedCornerShape(12.dp),
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 7.dp)) {
                    // Falls back to a generic user label when the author is missing or has no
                    // display name.
                    Text(
                        text = comment.author?.displayName ?: "Usuario",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White,
                    )
                    Text(
                        text = comment.content,
                        fontSize = 13.sp,
                        color = DallaLinColors.TextSecondary,
                    )
                }
            }
            // Replies get no button of their own. Answering a reply goes through its top-level
            // comment, which keeps the thread one level deep.
            if (!isReply) {
                TextButton(
                    onClick = onReply,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                    Text("Responder", color = Color.White)
                }
            }
        }
    }
}
