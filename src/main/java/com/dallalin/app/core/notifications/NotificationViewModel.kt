/*
 * Turns the profile's notification stream into the screen state for this view model. init
 * registers the device's FCM token for the profile and starts collecting the repository's
 * notification flow. Each emission keeps only items from the last seven days and sorts them newest
 * first. It then groups NEW_MESSAGE items into one entry per conversation and maps all other types
 * to single items, publishing the result in state and unreadCount. The mark-as-read calls only
 * write through the repository, so the screen changes when the observed flow emits again.
 */
package com.dallalin.app.core.notifications

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class NotificationViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = NotificationRepository()
    private val TAG = "NotificationViewModel"

    /**
     * Holds the latest published snapshot and starts as a default NotificationState until the
     * first emission is processed.
     */
    private val _state = MutableStateFlow(NotificationState())
    val state: StateFlow<NotificationState> = _state.asStateFlow()

    /**
     * Always set right after state, to the same number as state's unreadCount.
     */
    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount

    /**
     * The two steps run as independent coroutines, so a token failure does not stop observation.
     */
    fun init(profileId: String) {
        registerFcmToken(profileId)
        observeNotifications(profileId)
    }

    private fun registerFcmToken(profileId: String) {
        viewModelScope.launch {
            try {
                // With no token there is nothing to save; errors are only logged, not rethrown.
                val token = repository.getCurrentFcmToken() ?: return@launch
                repository.saveFcmToken(profileId, token)
                Log.d(TAG, "Token FCM registrado para perfil: $profileId")
            } catch (e: Exception) {
                Log.e(TAG, "Error registrando token: ${e.message}")
            }
        }
    }

    /** The collector of the profile init last started; a later init replaces it. */
    private var observing: Job? = null

    private fun observeNotifications(profileId: String) {
        // Cancelling first keeps a previous profile's collector from overwriting state after a new
        // init.
        observing?.cancel()
        observing = viewModelScope.launch {
            try {
                repository.observeNotifications(profileId).collect { notifications ->
                    // 7 dias em Instant
                    val sevenDaysAgo = Instant.now()
                        .minus(7, ChronoUnit.DAYS)

                    // Filtra as notificações dentro da janela
                    val filtered = notifications.filter { notif ->
                        val d = parseInstantOrNull(notif.createdAt)
                        // Items with a missing or unparseable createdAt are dropped, as are items
                        // exactly seven days old, since isAfter is strict.
                        d != null && d.isAfter(sevenDaysAgo)
                    }

                    // Ordena desc
                    val sorted = filtered.sortedByDescending { it.createdAt }

                    // Separa categorias
                    val messageNotifs = sorted.filter { it.type == "NEW_MESSAGE" }
                    // Every type other than NEW_MESSAGE, including a null type, is treated as a
                    // connection item.
                    val connNotifs    = sorted.filter { it.type != "NEW_MESSAGE" }

                    // ✅ Agrupa por conversationId (fallback para title)
                    val messageGroups = messageNotifs
                        .groupBy { n ->
                            // tenta pegar o conversation_id do payload
                            val cid = n.data?.get("conversation_id")?.jsonPrimitive?.contentOrNull
                            // A non-blank conversation_id is the key, so every message with cid 42
                            // shares a group. A blank or JSON-null id falls back to the title.
                            cid?.takeIf { it.isNotBlank() } ?: n.title
                        }
                        .map { (conversationKey, items) ->
                            val latest = items.sortedByDescending { it.createdAt }.first()
                            // The final order puts groups with unread > 0 first, then newer
                            // createdAt. For example, an older unread group sorts above a newer
                            // fully read one.
                            val unread = items.count { !it.isRead }
                            // Ids that are null are skipped, so ids can be shorter than the group.
                            val ids    = items.mapNotNull { it.id }
                            // reextrair o cid usado no agrupamento para expor ao UI
                            val cid = latest.data?.get("conversation_id")?.jsonPrimitive?.contentOrNull

                            MessageGroupItem(
                                ids = ids,
                                senderTitle = latest.title,
                                lastBody = latest.body,
                                unreadCount = unread,
                                createdAt = latest.createdAt,
                                hasUnread = unread > 0,
                                conversationId = cid
                            )
                        }
                        .sortedWith(compareByDescending<MessageGroupItem> { it.hasUnread }
                            .thenByDescending { it.createdAt })

                    // Connection items are not grouped and keep the newest-first order of sorted.
                    val connectionItems = connNotifs.map {
                        ConnectionNotificationItem(
                            id              = it.id,
                            title           = it.title,
                            body            = it.body,
                            isRead          = it.isRead,
                            createdAt       = it.createdAt
                        )
                    }

                    // Counts only the seven-day window. With 3 unread inside it and 2 older unread
                    // items, the result is 3.
                    val unreadNow = filtered.count { !it.isRead }

                    // Atualiza estado
                    _state.value = NotificationState(
                        notifications            = sorted,
                        messageGroups            = messageGroups,
                        connectionItems          = connectionItems,
                        unreadCount              = unreadNow
                    )

                    _unreadCount.value = unreadNow
                }
            } catch (e: Exception) {
                // Also reached when a later init cancels this job, because cancellation arrives as
                // an exception. state keeps its last value.
                Log.e(TAG, "Error observando notificaciones: ${e.message}")
            }
        }
    }

    // Marca uma notificação como lida
    fun markAsRead(notificationId: Long) {
        viewModelScope.launch {
            // Local state is not changed here; the list updates only if the repository's flow
            // emits again.
            repository.markAsRead(notificationId)
        }
    }

    // Marca um grupo de notificações como lidas
    fun markGroupAsRead(ids: List<Long>) {
        viewModelScope.launch {
            // Calls run one after another in a single coroutine, and an empty list makes no calls.
            ids.forEach {
                repository.markAsRead(it)
            }
        }
    }

    fun markAllAsRead(profileId: String) {
        viewModelScope.launch {
            repository.markAllAsRead(profileId)
        }
    }

    // ————— helpers —————
    private fun parseInstantOrNull(dateStr: String?): Instant? {
        // A null or blank value yields null, which excludes the notification.
        if (dateStr.isNullOrBlank()) return null
        // Removes every space, so a value with a space before its offset still parses.
        val cleaned = dateStr.trim().replace(" ", "")
        // Tente Instant.parse (Z) -> fallback OffsetDateTime -> null
        return try {
            Instant.parse(cleaned)
        } catch (e: Exception) {
            try {
                // Fallback for strings with a numeric offset that Instant.parse rejects; anything
                // else becomes null.
                OffsetDateTime.parse(cleaned).toInstant()
            } catch (e: Exception) {
                null
            }
        }
    }
}
