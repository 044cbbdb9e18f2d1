/*
 * Reads and writes one-to-one chats in Supabase: the conversations table (a pair of auth user ids
 * with the last message and its time), the messages table (read live through Realtime, filtered by
 * conversation) and the chat_images / chat_docs storage buckets, whose public URLs become message
 * contents. After a message is stored, the conversation is stamped and the send-notification edge
 * function is told, so the other user gets a push. Failures are thrown to the caller, which logs
 * them; only the local "seen" mark lives on the device, in shared preferences.
 */
package com.dallalin.app.data.repository

import android.content.Context
import com.dallalin.app.core.notifications.NotificationEventSender
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.dto.ConversationDTO
import com.dallalin.app.data.dto.MessageDTO
import com.dallalin.app.data.dto.ProfileDTO
import io.github.jan.supabase.annotations.SupabaseExperimental
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.selectAsFlow
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.time.Instant
import kotlinx.coroutines.flow.Flow

class ChatRepository {
    private val client = SupabaseProvider.client
    private val notificationSender = NotificationEventSender()

    /**
     * The pair is looked up in both orders, so A→B and B→A share one conversation; only when none
     * exists is a new row inserted, with the caller as user1.
     */
    suspend fun getOrCreateConversation(myUserId: String, targetUserId: String): String {
        val existing = client.from("conversations").select(Columns.ALL) {
            filter {
                or {
                    and { eq("user1", myUserId); eq("user2", targetUserId) }
                    and { eq("user1", targetUserId); eq("user2", myUserId) }
                }
            }
            limit(1)
        }.decodeList<ConversationDTO>().firstOrNull()?.id
        if (existing != null) return existing
        return client.from("conversations")
            .insert(ConversationDTO(user1 = myUserId, user2 = targetUserId)) { select() }
            .decodeSingle<ConversationDTO>().id!!
    }

    suspend fun getMessages(conversationId: String): List<MessageDTO> =
        client.from("messages").select(Columns.ALL) {
            filter { eq("conversation_id", conversationId) }
            order("created_at", Order.ASCENDING)
        }.decodeList<MessageDTO>()

    /**
     * Emits the conversation's whole message list first and again after every Realtime change,
     * matching rows by id.
     */
    @OptIn(SupabaseExperimental::class)
    fun observeMessages(conversationId: String): Flow<List<MessageDTO>> =
        client.from("messages").selectAsFlow(
            MessageDTO::id,
            filter = FilterOperation("conversation_id", FilterOperator.EQ, conversationId)
        )

    /**
     * Stores the message, then makes it the conversation's last message and asks the edge function
     * to notify the other participant.
     */
    suspend fun sendMessage(conversationId: String, senderId: String, content: String, type: String) {
        val sent = client.from("messages").insert(
            MessageDTO(conversationId = conversationId, senderId = senderId, content = content, type = type)
        ) { select() }.decodeSingle<MessageDTO>()
        client.from("conversations").update({
            set("last_message", content)
            set("updated_at", Instant.now().toString())
        }) {
            filter { eq("id", conversationId) }
        }
        notificationSender.notifyMessageSent(conversationId, sent.id ?: 0L, senderId, content, type)
    }

    /**
     * Newest first, by the time of each conversation's last message.
     */
    suspend fun getMyConversations(userId: String): List<ConversationDTO> =
        client.from("conversations").select(Columns.ALL) {
            filter {
                or {
                    eq("user1", userId)
                    eq("user2", userId)
                }
            }
            order("updated_at", Order.DESCENDING)
        }.decodeList<ConversationDTO>()

    suspend fun getOtherUserIdFromConversation(conversationId: String, myUserId: String): String {
        val conv = client.from("conversations").select(Columns.ALL) {
            filter { eq("id", conversationId) }
        }.decodeSingle<ConversationDTO>()
        return if (conv.user1 == myUserId) conv.user2 else conv.user1
    }

    /**
     * Marks as read only the messages the other participant sent.
     */
    suspend fun markConversationMessagesAsRead(conversationId: String, myUserId: String) {
        client.from("messages").update({ set("is_read", true) }) {
            filter {
                eq("conversation_id", conversationId)
                neq("sender_id", myUserId)
                eq("is_read", false)
            }
        }
    }

    /**
     * Remembers on this device the time of the last message seen in a conversation.
     */
    fun markConversationSeenLocally(conversationId: String, lastCreatedAt: String?) {
        SupabaseProvider.appContext.getSharedPreferences("chat_seen", Context.MODE_PRIVATE)
            .edit().putString(conversationId, lastCreatedAt).apply()
    }

    suspend fun searchProfiles(query: String): List<ProfileDTO> {
        val like = "*${query.trim()}*"
        return client.from("profiles").select(Columns.ALL) {
            filter {
                or {
                    ilike("display_name", like)
                    ilike("handle", like)
                }
            }
            limit(20)
        }.decodeList<ProfileDTO>()
    }

    /**
     * The profile of one user, by auth user id, for chat headers and conversation rows.
     */
    suspend fun getProfile(userId: String): ProfileDTO? =
        client.from("profiles").select(Columns.ALL) {
            filter { eq("user_id", userId) }
        }.decodeList<ProfileDTO>().firstOrNull()

    /**
     * Uploads the bytes under fileName and returns the file's public URL.
     */
    suspend fun uploadFile(bytes: ByteArray, fileName: String, bucket: String, mimeType: String?): String {
        val storageBucket = client.storage.from(bucket)
        storageBucket.upload(fileName, bytes) {
            upsert = true
            if (mimeType != null) contentType = ContentType.parse(mimeType)
        }
        return storageBucket.publicUrl(fileName)
    }
}
