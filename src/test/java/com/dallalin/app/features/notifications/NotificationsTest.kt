/*
 * Notifications as the app joins them: the push token linked to my profile and unlinked on sign
 * out, pushes (the data maps the stand-in's send-notification function queues) shown by the FCM
 * service, a tapped notification opening its destination, and the inbox behind the header bell.
 */
package com.dallalin.app.features.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.dallalin.app.core.notifications.DallaLinFCMService
import com.dallalin.app.core.notifications.NotificationRepository
import com.dallalin.app.testutil.AppRun
import com.dallalin.app.testutil.StandIn
import com.dallalin.app.testutil.TestUser
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private fun signIn(user: TestUser): AppRun = AppRun.signIn(user, "Notificaciones")

    private fun rows(path: String) = JSONArray(StandIn.call("GET", "/rest/v1/$path"))

    /**
     * Builds and creates a new service instance on each call, so no state carries over between
     * deliveries.
     */
    private fun service() = Robolectric.buildService(DallaLinFCMService::class.java).create().get()

    /**
     * Copies each data entry into a Bundle as a string and delivers the RemoteMessage straight to
     * onMessageReceived.
     */
    private fun push(data: Map<String, String>) = service().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach(::putString) }))

    /**
     * Every notification posted so far, read from the Robolectric shadow of the
     * NotificationManager.
     */
    private fun posted(): List<Notification> =
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The one posted notification on channel dallalin_<channel>_reliable_v4; single throws when
     * none match or more than one does.
     */
    private fun posted(channel: String) = posted().single { it.channelId == "dallalin_${channel}_reliable_v4" }

    /** Calls the send-notification function as [from] and returns the push data it queued. */
    private fun send(from: TestUser, payload: JSONObject): Map<String, String> {
        // The function's response carries the queued push's data object, and every value is read
        // as a string, the same shape push() delivers.
        val data = JSONObject(StandIn.call("POST", "/functions/v1/send-notification", payload.toString(), from.token)).getJSONObject("data")
        return data.keys().asSequence().associateWith { data.getString(it) }
    }

    private fun message(from: TestUser, to: TestUser, text: String): Map<String, String> {
        // Creates a conversation and a message in it; return=representation gives back their ids
        // for the payload.
        val conv = JSONArray(StandIn.call("POST", "/rest/v1/conversations", """{"user1":"${from.id}","user2":"${to.id}"}""", from.token, "return=representation")).getJSONObject(0).getString("id")
        val msg = JSONArray(StandIn.call("POST", "/rest/v1/messages", """{"conversation_id":"$conv","sender_id":"${from.id}","content":"$text"}""", from.token, "return=representation")).getJSONObject(0).getLong("id")
        // The NEW_MESSAGE payload names the conversation, the message and the sender, with the
        // text as preview.
        return send(from, JSONObject().put("event_type", "NEW_MESSAGE").put("conversation_id", conv).put("message_id", msg)
            .put("sender_user_id", from.id).put("preview", text).put("message_type", "TEXT"))
    }

    private fun request(from: TestUser, to: TestUser): Map<String, String> {
        // pair_key is the two profile ids sorted and joined with '_', so both directions of a pair
        // give the same key; ids 'b' and 'a' give 'a_b'.
        val key = listOf(from.profileId!!, to.profileId!!).sorted().joinToString("_")
        val conn = JSONArray(StandIn.call("POST", "/rest/v1/connections", """{"requester_profile_id":"${from.profileId}","addressee_profile_id":"${to.profileId}","pair_key":"$key"}""", from.token, "return=representation")).getJSONObject(0).getString("id")
        return send(from, JSONObject().put("event_type", "CONNECTION_REQUEST").put("requester_profile_id", from.profileId)
            .put("addressee_profile_id", to.profileId).put("connection_id", conn))
    }

    @Test
    fun aNewTokenLinksThisDeviceToMyProfile() {
        val ana = StandIn.user("Ana Token")
        val run = signIn(ana)
        // The token is unique to the user; the app links it to the signed-in profile in the
        // background, hence the wait.
        service().onNewToken("tok-${ana.id}")
        run.ui.waitUntil("the device row") { rows("fcm_tokens?profile_id=eq.${ana.profileId}").optJSONObject(0)?.getString("token") == "tok-${ana.id}" }
        // The device row's device_id must be this installation's id.
        assertEquals(NotificationRepository.installationId(), rows("fcm_tokens?profile_id=eq.${ana.profileId}").getJSONObject(0).getString("device_id"))
    }

    @Test
    fun pushesShowOnTheirChannelsAndOneWithoutTypeIsDropped() {
        val ana = StandIn.user("Ana Recibe")
        val beto = StandIn.user("Beto Envía")
        AppRun.prepare()
        val msg = message(beto, ana, "Hola Ana")
        push(msg)
        // The message push must post exactly one notification, and it must be the one on the
        // messages channel.
        val chat = posted().single()
        assertEquals(chat, posted("messages"))
        // The chat notification is in MessagingStyle, with the sender's name as its title and the
        // preview as its only message.
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(chat)!!
        assertEquals("Beto Envía", style.conversationTitle)
        assertEquals(listOf("Hola Ana"), style.messages.map { it.text.toString() })
        // The shortcut id is built from the conversation id in the push data.
        assertEquals("conversation_${msg["conversation_id"]}", chat.shortcutId)
        push(request(beto, ana))
        assertTrue(posted("connections").extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("Beto Envía quiere conectar contigo"))
        // With 'type' removed from the data nothing is posted, so the count stays at the two from
        // before.
        push(msg - "type")
        assertEquals(2, posted().size)
        val events = "notification_client_events?notification_id=eq.${msg["notification_id"]}&event_type=eq.RECEIVED_BY_APP"
        // Polls up to 50 times at 100 ms, about 5 s, for the RECEIVED_BY_APP event of the message
        // push; exactly one must exist.
        for (i in 1..50) if (rows(events).length() == 0) Thread.sleep(100)
        assertEquals(1, rows(events).length())
    }

    @Test
    fun aTappedNotificationOpensTheChatOrTheConnections() {
        val ana = StandIn.user("Ana Abre")
        val beto = StandIn.user("Beto Escribe")
        val run = signIn(ana)
        val msg = message(beto, ana, "¿Nos vemos?")
        push(msg)
        // Hands the tapped notification's saved intent to the running activity as a new intent,
        // which must open the chat.
        run.controller.newIntent(shadowOf(posted("messages").contentIntent).savedIntent)
        run.ui.waitFor("Escribe un mensaje...")
        run.ui.waitFor("Beto Escribe")
        // The tap reports exactly one OPENED event for that notification.
        run.ui.waitUntil("OPENED") { rows("notification_client_events?notification_id=eq.${msg["notification_id"]}&event_type=eq.OPENED").length() == 1 }

        push(request(beto, ana))
        val tap: Intent = shadowOf(posted("connections").contentIntent).savedIntent
        // The activity is destroyed before the connection notification's intent starts a fresh
        // launch, so the path from a cold start is checked.
        run.controller.pause().stop().destroy()
        val again = AppRun.launch(tap)
        again.ui.waitFor("Mis conexiones (")
        again.ui.waitFor("Solicitudes pendientes (1)")
    }

    @Test
    fun theInboxGroupsMessagesAndRequestsOpensTheChatAndMarksAllRead() {
        val ana = StandIn.user("Ana Bandeja")
        val beto = StandIn.user("Beto Bandeja")
        message(beto, ana, "Primer mensaje")
        val ui = signIn(ana).ui
        // The message is in the first load; the request, once that is shown, comes live.
        ui.waitUntil("the bell showing 1") { ui.badge() == 1 }
        request(beto, ana)
        ui.waitUntil("the bell showing 2") { ui.badge() == 2 }
        // The inbox lists the request's text and the message's preview under the sender's name.
        ui.click("Notificaciones")
        ui.waitFor("Beto Bandeja")
        ui.waitFor("Beto Bandeja quiere conectar contigo")
        assertTrue(ui.has("Primer mensaje"))
        ui.click("Primer mensaje")
        ui.waitFor("Escribe un mensaje...")
        ui.waitFor("Beto Bandeja")
        ui.click("Volver")
        ui.waitFor("Marcar todo como leído")
        ui.click("Marcar todo como leído")
        // Marking all read must both hide the button and clear every is_read=false row of the
        // profile.
        ui.waitUntil("no unread left") { !ui.has("Marcar todo como leído") && rows("notifications?profile_id=eq.${ana.profileId}&is_read=eq.false").length() == 0 }
        ui.click("Atrás")
        ui.waitFor("Ana Bandeja")
        // With nothing unread, the bell shows no badge, which badge() reports as null.
        assertEquals(null, ui.badge())
    }

    @Test
    fun signingOutUnlinksThisDevice() {
        val ana = StandIn.user("Ana Sale")
        val ui = signIn(ana).ui
        service().onNewToken("tok-${ana.id}")
        ui.waitUntil("the device row") { rows("fcm_tokens?profile_id=eq.${ana.profileId}").length() == 1 }
        ui.click("Perfil")
        ui.waitFor("Ajustes")
        ui.click("Ajustes")
        ui.waitFor("Cerrar sesión")
        ui.click("Cerrar sesión")
        ui.waitFor("Iniciar sesión")
        // Sign-out must delete this installation's token row, looked up by device_id rather than
        // by profile.
        ui.waitUntil("the device unlinked") { rows("fcm_tokens?device_id=eq.${NotificationRepository.installationId()}").length() == 0 }
    }
}
