package com.dallalin.app.features.message

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dallalin.app.testutil.AppRun
import com.dallalin.app.testutil.StandIn
import com.dallalin.app.testutil.Ui
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes view.draw render real pixels, which unreadDot reads back from a
 * bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class MessagingTest {
    /**
     * GET with the given user's token, so the rows are read as that user; the body is parsed as a
     * JSON array.
     */
    private fun rows(path: String, token: String) = JSONArray(StandIn.call("GET", path, token = token))

    /**
     * return=representation makes the backend answer with the inserted rows, so the first one
     * carries generated columns such as id that later steps read.
     */
    private fun insert(table: String, row: JSONObject, token: String) =
        JSONArray(StandIn.call("POST", "/rest/v1/$table", row.toString(), token, "return=representation")).getJSONObject(0)

    /**
     * Left edge, in root coordinates, of the last node in nodes() order whose text list holds an
     * entry equal to text; it throws if no node matches.
     */
    private fun Ui.left(text: String) =
        nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }.boundsInRoot.left

    /** Whether the row showing [text] draws the lime unread dot (it has no text of its own). */
    private fun unreadDot(run: AppRun, text: String): Boolean {
        // Matching on the whole config's string also finds a text that was merged into a node's
        // config; the last match is taken.
        var row = run.ui.nodes().last { it.config.toString().contains(text) }
        // Climbs to the first ancestor with a click action, which is treated as the row; parent!!
        // fails if the root is reached without one.
        while (row.config.getOrNull(SemanticsActions.OnClick) == null) row = row.parent!!
        val view = run.activity.window.decorView
        // Renders the whole window into a bitmap of its own size, so the row's pixels can be read
        // at its root coordinates.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val b = row.boundsInRoot
        // Every pixel inside the row's bounds is compared with the dot's exact opaque colour, and
        // one match is enough; zero-width or zero-height bounds give false.
        return (b.left.toInt() until b.right.toInt()).any { x ->
            (b.top.toInt() until b.bottom.toInt()).any { y -> bitmap.getPixel(x, y) == 0xFF8CC837.toInt() }
        }
    }

    @Test
    fun newChatBySearchSendsTextsAndAnImageAndShowsTheReplyLive() {
        val a = StandIn.user("Ana Emisora")
        // The handle is unique per run (nanoTime in base 36), so the search below finds only this
        // B.
        val bHandle = "b" + System.nanoTime().toString(36)
        val b = StandIn.user("Bruno Receptor", bHandle)
        // Upserts B's profile on user_id with last_seen_at set to the backend's now(); the chat
        // header's online label is checked further down.
        StandIn.call("POST", "/rest/v1/profiles?on_conflict=user_id", """{"user_id":"${b.id}","last_seen_at":"now()"}""", b.token, "resolution=merge-duplicates")
        val run = AppRun.signIn(a, "Ana Emisora")
        val ui = run.ui

        ui.click("Mensajes")
        ui.waitFor("Aún no tienes conversaciones")
        ui.click("Nuevo mensaje")
        ui.type("Buscar por nombre o usuario...", bHandle)
        ui.waitFor("@$bHandle")
        ui.click("Bruno Receptor")
        ui.waitFor("En línea")

        ui.type("Escribe un mensaje...", "Hola Bruno")
        ui.click("Enviar mensaje")
        ui.waitFor("Hola Bruno")
        ui.type("Escribe un mensaje...", "¿Quedamos mañana?")
        ui.click("Enviar mensaje")
        ui.waitFor("¿Quedamos mañana?")

        // A small temp file with a few fixed bytes serves as the picked image; its content is not
        // checked later.
        val png = File.createTempFile("foto", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)) }
        ui.click("Enviar imagen")
        // Answers the picker that 'Enviar imagen' started with the temp file's URI, and 'Enviar'
        // then confirms the send.
        shadowOf(run.activity).receiveResult(
            shadowOf(run.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        ui.idle()
        ui.click("Enviar")
        ui.waitFor("Imagen")

        // user1 is A and user2 is B, the order the app used when it made the conversation from A's
        // side.
        val convId = rows("/rest/v1/conversations?user1=eq.${a.id}&user2=eq.${b.id}", a.token).getJSONObject(0).getString("id")
        // Ordered by id, so index 2 is the third message sent, the image.
        val sent = rows("/rest/v1/messages?conversation_id=eq.$convId&order=id", a.token)
        assertEquals(3, sent.length())
        assertTrue(sent.getJSONObject(2).getString("content").contains("/chat_images/"))
        assertEquals("IMAGE", sent.getJSONObject(2).getString("type"))
        // Polls until there is one NEW_MESSAGE row for B per message sent, three in all.
        ui.waitUntil("three NEW_MESSAGE rows for Bruno") {
            rows("/rest/v1/notifications?profile_id=eq.${b.profileId}&type=eq.NEW_MESSAGE", b.token).length() == 3
        }

        // B's reply is inserted straight into the backend rather than through the app, so seeing
        // it on screen shows the live update.
        insert("messages", JSONObject().put("conversation_id", convId).put("sender_id", b.id).put("content", "¡Claro que sí!"), b.token)
        ui.waitFor("¡Claro que sí!")
        // Own bubbles sit on the right, so their left edge is larger than that of the reply.
        assertTrue("mine on the right, theirs on the left", ui.left("Hola Bruno") > ui.left("¡Claro que sí!"))
    }

    @Test
    fun conversationsNewestFirstWithUnreadMarkThatClearsWhenOpened() {
        val a = StandIn.user("Ana Lectora")
        val b = StandIn.user("Bruno Nuevo")
        val c = StandIn.user("Carla Antigua")
        // Carla's conversation gets a fixed updated_at, so the list puts it after Bruno's, as the
        // assertion below expects.
        insert("conversations", JSONObject().put("user1", c.id).put("user2", a.id).put("last_message", "Hasta luego")
            .put("updated_at", "2026-01-01T10:00:00Z"), c.token)
        val conv = insert("conversations", JSONObject().put("user1", b.id).put("user2", a.id).put("last_message", "¿Sigues ahí?"), b.token)
        // Two unread messages from Bruno; the conversation's last_message is the same text as the
        // second.
        listOf("Hola Ana", "¿Sigues ahí?").forEach {
            insert("messages", JSONObject().put("conversation_id", conv.getString("id")).put("sender_id", b.id).put("content", it), b.token)
        }
        val run = AppRun.signIn(a, "Ana Lectora")
        val ui = run.ui
        // Home shows the count as the text just before 'Mensajes'. When 'Mensajes' is missing,
        // indexOf gives -1, so the index is -2 and getOrNull returns null, and the wait keeps
        // polling.
        ui.waitUntil("home's conversation count") { ui.texts().let { t -> t.getOrNull(t.indexOf("Mensajes") - 1) == "2" } }

        ui.click("Mensajes")
        ui.waitUntil("both names") { ui.has("Bruno Nuevo") && ui.has("Carla Antigua") }
        // Keeps only the two names, in texts() order, which gives the order they are listed in.
        val names = ui.texts().filter { it == "Bruno Nuevo" || it == "Carla Antigua" }
        assertEquals(listOf("Bruno Nuevo", "Carla Antigua"), names)
        assertTrue(ui.has("¿Sigues ahí?"))
        // The dot may be drawn after the names, so the test waits for it; Carla's conversation has
        // no messages and must show no dot.
        ui.waitUntil("Bruno's unread mark") { unreadDot(run, "Bruno Nuevo") }
        assertFalse(unreadDot(run, "Carla Antigua"))

        ui.click("Bruno Nuevo")
        ui.waitFor("Hola Ana")
        // Opening the chat marks Bruno's messages read on the backend; polls until no
        // is_read=false rows remain.
        ui.waitUntil("Bruno's messages read") {
            rows("/rest/v1/messages?conversation_id=eq.${conv.getString("id")}&is_read=eq.false", a.token).length() == 0
        }
        ui.click("Volver")
        ui.waitFor("Hasta luego")
        // Extra idle time lets the list refresh after going back, before the pixels are checked.
        ui.idle(500)
        assertFalse(unreadDot(run, "Bruno Nuevo"))
    }

    @Test
    fun chatFromAProfileReusesTheConversationAndShowsTheOfflinePanel() {
        val a = StandIn.user("Ana Perfil")
        val bHandle = "b" + System.nanoTime().toString(36)
        val b = StandIn.user("Bruno Perfil", bHandle)
        // A conversation with B already exists before sign-in, so opening a chat from B's profile
        // must reuse it.
        val conv = insert("conversations", JSONObject().put("user1", b.id).put("user2", a.id), b.token)
        insert("messages", JSONObject().put("conversation_id", conv.getString("id")).put("sender_id", b.id).put("content", "Te escribí yo"), b.token)
        val ui = AppRun.signIn(a, "Ana Perfil").ui

        ui.click("Buscar")
        ui.type("Buscar por nombre, usuario o categoría", bHandle)
        ui.waitFor("@$bHandle")
        ui.click("Bruno Perfil")
        // The button's text starts with a space, and it is matched exactly like that.
        ui.waitFor(" Mensaje")
        ui.click(" Mensaje")
        ui.waitFor("Te escribí yo")
        // The or= filter counts conversations with A on either side; exactly one means none was
        // added.
        assertEquals(1, rows("/rest/v1/conversations?or=(user1.eq.${a.id},user2.eq.${a.id})", a.token).length())

        // With the internet off the offline panel shows; once it is back on, the conversation's
        // message shows again.
        AppRun.internet(false)
        ui.waitFor("Sin conexión a Internet")
        AppRun.internet(true)
        ui.waitFor("Te escribí yo")
    }
}
