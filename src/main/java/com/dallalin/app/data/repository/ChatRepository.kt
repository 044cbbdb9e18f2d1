/*
 * Reads the Supabase "conversations" table, where each row joins two auth users (user1, user2).
 * Errors come back as an empty list instead of being thrown.
 */
package com.dallalin.app.data.repository

import android.util.Log
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.dto.ConversationDTO
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order

class ChatRepository {

    private val client = SupabaseProvider.client
    private val TAG = "ChatRepository"

    /**
     * Conversations where the user is on either side, most recently updated first.
     */
    suspend fun getMyConversations(myUserId: String): List<ConversationDTO> {
        return try {
            client.from("conversations")
                .select {
                    filter {
                        or {
                            eq("user1", myUserId)
                            eq("user2", myUserId)
                        }
                    }
                    order("updated_at", Order.DESCENDING)
                }
                .decodeList<ConversationDTO>()
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo conversaciones: ${e.message}")
            emptyList()
        }
    }
}
