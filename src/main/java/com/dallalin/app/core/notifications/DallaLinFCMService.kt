/*
 * Turns Firebase Cloud Messaging data pushes into Android notifications and forwards refreshed
 * registration tokens to NotificationRepository. onMessageReceived reads the payload and records a
 * background receipt event when a numeric notification id is present. It then routes by type: chat
 * messages get a conversation-style notification with avatar, a long-lived shortcut, a local
 * history and an optional bubble, and a plain text notification is used if any of that throws.
 * Connection requests use their own channel. Every tap opens MainActivity through a PendingIntent
 * whose extras carry the type and ids. Each conversation's recent messages are kept in private
 * shared preferences as a JSON array, so each push redraws up to the last six.
 */
package com.dallalin.app.core.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dallalin.app.MainActivity
import com.dallalin.app.R
import com.dallalin.app.core.supabase.SupabaseProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class DallaLinFCMService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        SupabaseProvider.init(this)
        NotificationRepository.saveTokenIfLoggedIn(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data
        // A payload without a "type" key is dropped before anything else happens, including the
        // receipt event; title falls back to the app name and body to an empty string.
        val type = data["type"] ?: return
        val title = data["title"] ?: "DallaLin"
        val body = data["body"].orEmpty()
        SupabaseProvider.init(this)
        // Only an id that parses as Long records the receipt, e.g. "42" does while "abc" or a
        // missing key does not; the launch is not awaited, so display continues at once.
        data["notification_id"]?.toLongOrNull()?.let { notificationId ->
            CoroutineScope(Dispatchers.IO).launch {
                NotificationRepository().recordClientEvent(notificationId, "RECEIVED_BY_APP")
            }
        }

        when (type) {
            "NEW_MESSAGE" -> runCatching {
                showConversationNotification(title, body, data)
            }.onFailure { error ->
                Log.e(TAG, "No se pudo crear la burbuja; usando notificacion compatible", error)
                showBasicMessageNotification(title, body, data)
            }
            "CONNECTION_REQUEST" -> showConnectionNotification(title, body, data)
            else -> Log.w(TAG, "Tipo de notificacion no soportado: $type")
        }
    }

    private fun showConversationNotification(
        title: String,
        body: String,
        data: Map<String, String>
    ) {
        // A missing or blank conversation_id yields no notification, because the id keys the
        // history, shortcut, request code and notification id.
        val conversationId = data["conversation_id"]?.takeIf { it.isNotBlank() } ?: return
        val senderId = data["sender_user_id"].orEmpty()
        // The download runs synchronously before the notification is built and yields null on any
        // problem, so the avatar is optional everywhere below.
        val avatar = downloadAvatar(data["avatar_url"])
        val senderBuilder = Person.Builder()
            .setName(title)
            .setKey(senderId)

        if (avatar != null) {
            senderBuilder.setIcon(IconCompat.createWithBitmap(avatar))
        }

        val sender = senderBuilder.build()
        // The current message is stored first, so the returned list always ends with this body.
        val stored = appendHistory(conversationId, body, data["sent_at"])
        val style = NotificationCompat.MessagingStyle(sender)
            .setConversationTitle(title)
            .setGroupConversation(false)

        // Every stored entry is attributed to the one sender, since the history keeps only text
        // and time.
        stored.forEach { message ->
            style.addMessage(message.text, message.timestamp, sender)
        }

        // Using the conversation hash as request code gives each conversation its own
        // PendingIntent, and FLAG_UPDATE_CURRENT lets a later push refresh its extras such as
        // notification_id.
        val openIntent = notificationIntent(
            requestCode = conversationId.hashCode(),
            type = "NEW_MESSAGE",
            conversationId = conversationId,
            notificationId = data["notification_id"]?.toLongOrNull()
        )
        // The id must match setShortcutId below and the prefix that publishConversationShortcut
        // strips.
        val shortcutId = "conversation_$conversationId"
        // A shortcut failure is only logged; the notification is still posted with the shortcut
        // id.
        runCatching {
            publishConversationShortcut(shortcutId, title, avatar)
        }.onFailure { error ->
            Log.w(TAG, "Shortcut de conversacion no disponible", error)
        }

        // setNumber shows the history size, at most MAX_HISTORY, and setOnlyAlertOnce(false) makes
        // each update alert again.
        val builder = NotificationCompat.Builder(this, NotificationChannels.CHANNEL_MESSAGES_ID)
            .setSmallIcon(R.drawable.ic_stat_dallalin)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(style)
            .setNumber(stored.size)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setColor(getColor(R.color.dallalin_notification_color))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openIntent)
            .setShortcutId(shortcutId)
            .setGroup("dallalin_messages")

        avatar?.let(builder::setLargeIcon)

        // Bubble metadata is only attached on Android 10 and above; if building it fails the
        // notification goes out without a bubble.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                // The bubble icon is the avatar as an adaptive bitmap, otherwise the app logo.
                val bubbleIcon = avatar?.let { IconCompat.createWithAdaptiveBitmap(it) }
                    ?: IconCompat.createWithResource(this, R.drawable.logo)

                NotificationCompat.BubbleMetadata.Builder(openIntent, bubbleIcon)
                    .setDesiredHeight(640)
                    .setAutoExpandBubble(true)
                    .setSuppressNotification(false)
                    .build()
            }.onSuccess { metadata ->
                builder.setBubbleMetadata(metadata)
            }.onFailure { error ->
                Log.w(TAG, "Burbujas no compatibles en este dispositivo", error)
            }
        }

        // Posting under the conversation hash replaces the previous notification for that
        // conversation instead of stacking a new one.
        notify(conversationId.hashCode(), builder.build())
    }

    private fun showBasicMessageNotification(
        title: String,
        body: String,
        data: Map<String, String>
    ) {
        val conversationId = data["conversation_id"]?.takeIf { it.isNotBlank() } ?: return
        val openIntent = notificationIntent(
            requestCode = conversationId.hashCode(),
            type = "NEW_MESSAGE",
            conversationId = conversationId,
            notificationId = data["notification_id"]?.toLongOrNull()
        )
        val notification = NotificationCompat.Builder(this, NotificationChannels.CHANNEL_MESSAGES_ID)
            .setSmallIcon(R.drawable.ic_stat_dallalin)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setColor(getColor(R.color.dallalin_notification_color))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openIntent)
            .setGroup("dallalin_messages")
            .build()

        notify(conversationId.hashCode(), notification)
    }

    private fun showConnectionNotification(
        title: String,
        body: String,
        data: Map<String, String>
    ) {
        // profileId may be null, in which case no profile extra is added; a missing connection_id
        // becomes an empty string, so all such pushes share one notification id and one request
        // code.
        val profileId = data["recipient_profile_id"]
        val connectionId = data["connection_id"].orEmpty()
        val openIntent = notificationIntent(
            requestCode = connectionId.hashCode(),
            type = "CONNECTION_REQUEST",
            profileId = profileId,
            notificationId = data["notification_id"]?.toLongOrNull()
        )
        val notification = NotificationCompat.Builder(this, NotificationChannels.CHANNEL_CONNECTIONS_ID)
            .setSmallIcon(R.drawable.ic_stat_dallalin)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setColor(getColor(R.color.dallalin_notification_color))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openIntent)
            .setGroup("dallalin_connections")
            .build()

        notify(connectionId.hashCode(), notification)
    }

    private fun notificationIntent(
        requestCode: Int,
        type: String,
        conversationId: String? = null,
        profileId: String? = null,
        notificationId: Long? = null
    ): PendingIntent {
        // With CLEAR_TOP and SINGLE_TOP, a running MainActivity on top receives the intent through
        // onNewIntent, and activities above it are finished.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("notification_type", type)
            conversationId?.let { putExtra("conversation_id", it) }
            profileId?.let { putExtra("profile_id", it) }
            notificationId?.let { putExtra("notification_id", it) }
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 targets; FLAG_UPDATE_CURRENT
        // overwrites extras of an existing one with the same request code.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        return PendingIntent.getActivity(this, requestCode, intent, flags)
    }

    private fun publishConversationShortcut(
        shortcutId: String,
        title: String,
        avatar: Bitmap?
    ) {
        val shortcutIntent = Intent(this, MainActivity::class.java).apply {
            // A shortcut intent must carry an action or the shortcut builder rejects it.
            action = Intent.ACTION_VIEW
            putExtra("notification_type", "NEW_MESSAGE")
            // The conversation id is recovered from the shortcut id, e.g. "conversation_17" gives
            // "17".
            putExtra("conversation_id", shortcutId.removePrefix("conversation_"))
        }

        // A long-lived dynamic shortcut linked through setShortcutId is what lets Android treat
        // the notification as a conversation; the label is cut to 40 characters.
        val shortcutBuilder = ShortcutInfoCompat.Builder(this, shortcutId)
            .setShortLabel(title.take(40))
            .setLongLived(true)
            .setIntent(shortcutIntent)

        val icon = avatar?.let { IconCompat.createWithAdaptiveBitmap(it) }
            ?: IconCompat.createWithResource(this, R.drawable.logo)
        shortcutBuilder.setIcon(icon)

        // pushDynamicShortcut adds the shortcut or updates one with the same id.
        ShortcutManagerCompat.pushDynamicShortcut(this, shortcutBuilder.build())
    }

    private fun appendHistory(
        conversationId: String,
        text: String,
        sentAt: String?
    ): List<StoredMessage> {
        val preferences = getSharedPreferences(HISTORY_PREFS, MODE_PRIVATE)
        // A missing key reads as "[]", and a corrupt stored value falls back to an empty array
        // instead of failing.
        val currentItems = runCatching {
            JSONArray(preferences.getString(conversationId, "[]"))
        }.getOrDefault(JSONArray())

        currentItems.put(
            JSONObject()
                .put("text", text)
                .put("timestamp", parseTimestamp(sentAt))
        )

        // The oldest entries are removed first, e.g. six stored plus the new one gives seven,
        // index 0 is dropped and six remain.
        while (currentItems.length() > MAX_HISTORY) {
            currentItems.remove(0)
        }

        // apply() writes asynchronously; the returned list is built from the in-memory array, not
        // reread from storage.
        preferences.edit()
            .putString(conversationId, currentItems.toString())
            .apply()

        return (0 until currentItems.length()).map { index ->
            val item = currentItems.getJSONObject(index)
            StoredMessage(
                text = item.optString("text"),
                timestamp = item.optLong("timestamp", System.currentTimeMillis())
            )
        }
    }

    private fun parseTimestamp(value: String?): Long {
        return runCatching {
            // Expects an ISO-8601 instant; a null or unparsable value throws inside runCatching
            // and becomes the current time.
            Instant.parse(value).toEpochMilli()
        }.getOrDefault(System.currentTimeMillis())
    }

    private fun downloadAvatar(url: String?): Bitmap? {
        // Only https URLs are fetched; null, blank or other schemes return null without a network
        // call.
        if (url.isNullOrBlank() || !url.startsWith("https://")) return null

        return runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            // The two-second connect and read timeouts bound how long posting can wait; any
            // exception, or an image decodeStream cannot read, gives null.
            connection.connectTimeout = 2_000
            connection.readTimeout = 2_000
            connection.inputStream.use(BitmapFactory::decodeStream)
        }.getOrNull()
    }

    private fun notify(id: Int, notification: Notification) {
        // Channels are ensured before every post, and when the user has turned notifications off
        // the post is silently skipped.
        NotificationChannels.ensureCreated(this)
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return
        NotificationManagerCompat.from(this).notify(id, notification)
    }

    private data class StoredMessage(
        val text: String,
        val timestamp: Long
    )

    companion object {
        private const val TAG = "DallaLinFCMService"
        private const val HISTORY_PREFS = "notification_conversations"
        /**
         * Caps the messages kept per conversation, and so the style's message list and the badge
         * number.
         */
        private const val MAX_HISTORY = 6
    }
}
