/*
 * Builds JSON event payloads for new chat messages and connection requests and posts them to the
 * Supabase edge function that sends notifications. Each public method adds its own fields plus the
 * shared client-version and device fields, then passes the serialized string to send. On every
 * call, send reads the project URL and anon key from resources and picks the bearer token.
 * Exceptions are caught and logged, not rethrown, so callers never learn whether delivery worked.
 */
package com.dallalin.app.core.notifications

import android.os.Build
import android.util.Log
import com.dallalin.app.R
import com.dallalin.app.core.supabase.SupabaseProvider
import io.github.jan.supabase.auth.auth
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class NotificationEventSender {

    /**
     * One OkHttp-backed client per sender instance, reused for every event it posts.
     */
    private val http = HttpClient(OkHttp)
    private val tag = "NotificationEventSender"

    suspend fun notifyMessageSent(
        conversationId: String?,
        messageId: Long,
        senderUserId: String?,
        preview: String?,
        messageType: String?,
    ) {
        // A null argument is written as a JSON null, so the key is always present in the payload.
        val body = buildJsonObject {
            put("event_type", "NEW_MESSAGE")
            put("conversation_id", conversationId)
            put("message_id", messageId)
            put("sender_user_id", senderUserId)
            put("preview", preview)
            put("message_type", messageType)
            put("client_version", "1.0 (1)")
            // Manufacturer and model joined by a single space.
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("android_sdk", Build.VERSION.SDK_INT)
        }.toString()

        send(body)
    }

    suspend fun notifyConnectionRequest(
        requesterProfileId: String?,
        addresseeProfileId: String?,
        connectionId: String?,
    ) {
        val body = buildJsonObject {
            put("event_type", "CONNECTION_REQUEST")
            put("requester_profile_id", requesterProfileId)
            put("addressee_profile_id", addresseeProfileId)
            put("connection_id", connectionId)
            put("client_version", "1.0 (1)")
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("android_sdk", Build.VERSION.SDK_INT)
        }.toString()

        send(body)
    }

    private suspend fun send(jsonBody: String) {
        try {
            val ctx = SupabaseProvider.appContext
            // Trimming the trailing slash avoids a double slash when the function path is
            // appended.
            val supabaseUrl = ctx.getString(R.string.supabase_url).trim().trimEnd('/')
            val anonKey = ctx.getString(R.string.supabase_anon_key).trim()

            // Without a signed-in session the anon key is used as the bearer token.
            val session = SupabaseProvider.client.auth.currentSessionOrNull()
            val bearerToken = session?.accessToken ?: anonKey

            val url = "$supabaseUrl/functions/v1/send-notification"

            val response: HttpResponse = http.post(url) {
                // The apikey header always carries the anon key, even when the bearer token is the
                // user's access token.
                header("apikey", anonKey)
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
                contentType(ContentType.Application.Json)
                setBody(jsonBody)
            }
            // The body is read before the status check so both log lines can include it.
            val responseText = response.bodyAsText()
            if (response.status.value !in 200..299) {
                Log.e(tag, "Edge Function fallo ${response.status.value}: $responseText")
            } else {
                Log.d(tag, "Edge Function ok ${response.status.value}: $responseText")
            }
        } catch (e: Exception) {
            // Network errors, missing resources and failed session lookups all end here.
            Log.e(tag, "No se pudo enviar evento de notificacion: ${e.message}")
        }
    }
}
