/*
 * Holds the Bizz feed screen's data in a single state flow and changes it only through copies of
 * that state. refresh resets paging and loads the first page, and loadNextPage appends further
 * pages from the stored offset. Likes and comments change the shown posts at once and are undone
 * if the repository call fails. The pendingLikes and pendingComments sets allow at most one
 * request of each kind per post at a time.
 */
package com.dallalin.app.features.radarlink

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RadarLinkViewModel : ViewModel() {
    private val repository = RadarLinkRepository()
    private val _state = MutableStateFlow(RadarLinkState())
    val state: StateFlow<RadarLinkState> = _state.asStateFlow()
    /**
     * Only the page-append job is kept, so that refresh can cancel it. Otherwise an older page
     * could be appended after the offset has been reset to 0.
     */
    private var pageJob: Job? = null

    /**
     * The loading flag is set only when no posts exist yet, so a refresh keeps the current list on
     * screen. The profile is fetched only while none is cached.
     */
    fun refresh() = viewModelScope.launch {
        pageJob?.cancel()
        val hadPosts = _state.value.posts.isNotEmpty()
        _state.value = _state.value.copy(
            loading = !hadPosts,
            loadingMore = false,
            error = null,
            nextOffset = 0,
            hasMore = true,
        )
        runCatching {
            val me = _state.value.myProfile ?: repository.getMyProfile()
            // With no profile, an empty id is sent to loadFeed.
            val page = repository.loadFeed(me?.id.orEmpty(), 0)
            _state.value = _state.value.copy(
                posts = page.posts,
                myProfile = me,
                loading = false,
                nextOffset = page.nextOffset,
                hasMore = page.hasMore,
            )
        }.onFailure { error ->
            _state.value = _state.value.copy(loading = false, error = error.message ?: "No se pudo cargar Bizz.")
        }
    }

    fun loadNextPage() {
        val current = _state.value
        // Skips the call during a first load, while another page is in flight, or after the last
        // page.
        if (current.loading || current.loadingMore || !current.hasMore) return
        _state.value = current.copy(loadingMore = true)
        // The offset and profile id come from the snapshot taken before launch. The result is
        // merged with update onto the newest state, and distinctBy keeps the first copy of any
        // service id that appears on two pages.
        pageJob = viewModelScope.launch {
            runCatching { repository.loadFeed(current.myProfile?.id.orEmpty(), current.nextOffset) }
                .onSuccess { page ->
                    _state.update { old ->
                        old.copy(
                            posts = (old.posts + page.posts).distinctBy { it.service.id },
                            loadingMore = false,
                            nextOffset = page.nextOffset,
                            hasMore = page.hasMore,
                        )
                    }
                }
                .onFailure { error ->
                    // A refresh cancelled this page; the refresh sets the state.
                    if (error is CancellationException) throw error
                    _state.value = _state.value.copy(loadingMore = false, error = error.message ?: "No se pudieron cargar más publicaciones.")
                }
        }
    }

    /**
     * Called by the screen when the list nears its end: starts the next page only for a post
     * count not requested before, and returns true when it did.
     */
    fun loadNextPageIfNeeded(currentPostCount: Int, nearEnd: Boolean, lastRequestedPostCount: Int): Boolean {
        val s = _state.value
        if (!nearEnd || currentPostCount == lastRequestedPostCount || s.loading || s.loadingMore || !s.hasMore) return false
        loadNextPage()
        return true
    }

    fun toggleLike(post: RadarLinkPost) = viewModelScope.launch {
        val me = _state.value.myProfile ?: return@launch
        val postId = post.service.id ?: return@launch
        // A second tap on a post whose like request is still running does nothing.
        if (_state.value.pendingLikes.contains(postId)) return@launch

        // The state before the toggle is read here, before the flip. toggleLike receives this
        // value, and the revert restores it.
        val currentlyLiked = _state.value.posts.firstOrNull { it.service.id == postId }?.likedByMe ?: return@launch
        // Optimistic update, reverted if the request fails.
        _state.update { state ->
            state.copy(
                pendingLikes = state.pendingLikes + postId,
                error = null,
                posts = state.posts.map {
                    if (it.service.id == postId) {
                        // For example, a post that was not liked and has 5 likes becomes liked
                        // with 6. A liked post with 0 likes stays at 0 because of coerceAtLeast.
                        val nextLiked = !currentlyLiked
                        it.copy(
                            likedByMe = nextLiked,
                            likesCount = (it.likesCount + if (nextLiked) 1 else -1).coerceAtLeast(0),
                        )
                    } else it
                },
            )
        }

        runCatching { repository.toggleLike(postId, me.id, currentlyLiked) }
            .onFailure { error ->
                _state.update { state ->
                    state.copy(
                        error = error.message ?: "No se pudo actualizar el me gusta.",
                        posts = state.posts.map {
                            // This undoes the flip by adding the delta back: a post changed from
                            // liked with 6 likes to unliked with 5 returns to liked with 6.
                            if (it.service.id == postId) {
                                it.copy(
                                    likedByMe = currentlyLiked,
                                    likesCount = (it.likesCount + if (currentlyLiked) 1 else -1).coerceAtLeast(0),
                                )
                            } else it
                        },
                    )
                }
            }

        // runCatching does not rethrow, so this line clears the pending mark after both success
        // and failure.
        _state.update { state -> state.copy(pendingLikes = state.pendingLikes - postId) }
    }

    fun addComment(post: RadarLinkPost, content: String, parentCommentId: String? = null) = viewModelScope.launch {
        val me = _state.value.myProfile ?: return@launch
        val postId = post.service.id ?: return@launch
        val cleanContent = content.trim()
        if (cleanContent.isEmpty()) return@launch
        // Only one comment per post can be in flight. Empty or whitespace-only text is dropped
        // before this check.
        if (_state.value.pendingComments.contains(postId)) return@launch

        // Shown right away under a temporary id until the server returns the saved comment.
        val temporaryId = "pending-${System.nanoTime()}"
        // The comment is built locally with the current profile as author and the current time, so
        // it can be shown before the server answers.
        val optimisticComment = RadarLinkComment(
            temporaryId,
            postId,
            me.id,
            cleanContent,
            Instant.now().toString(),
            parentCommentId,
            me,
        )

        _state.update { state ->
            state.copy(
                pendingComments = state.pendingComments + postId,
                error = null,
                posts = state.posts.map {
                    if (it.service.id == postId) it.copy(comments = it.comments + optimisticComment) else it
                },
            )
        }

        runCatching { repository.addComment(postId, me.id, cleanContent, parentCommentId) }
            .onSuccess { saved ->
                _state.update { state ->
                    state.copy(
                        posts = state.posts.map { item ->
                            if (item.service.id == postId) {
                                // The temporary entry is matched by id and replaced in place, so
                                // the comment keeps its position in the list.
                                item.copy(comments = item.comments.map { if (it.id == temporaryId) saved.copy(author = me) else it })
                            } else item
                        },
                    )
                }
            }
            .onFailure { error ->
                _state.update { state ->
                    state.copy(
                        error = error.message ?: "No se pudo publicar el comentario.",
                        posts = state.posts.map { item ->
                            if (item.service.id == postId) {
                                // On failure, only the temporary comment is removed. Other
                                // comments, including other users' comments, stay.
                                item.copy(comments = item.comments.filterNot { it.id == temporaryId })
                            } else item
                        },
                    )
                }
            }

        // This runs after both outcomes, so the post accepts new comments again.
        _state.update { state -> state.copy(pendingComments = state.pendingComments - postId) }
    }
}
