/*
 * Search and connections as two signed-in users reach them: A finds B on the "Buscar" tab and
 * opens B's profile, sends and cancels a connection request there (or resends a rejected one), and
 * B accepts A's request on the connections screen opened from B's own profile. Names carry a
 * random tag, as the stand-in is shared.
 */
package com.dallalin.app.features.connections

import com.dallalin.app.testutil.AppRun
import com.dallalin.app.testutil.StandIn
import com.dallalin.app.testutil.TestUser
import com.dallalin.app.testutil.Ui
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SearchConnectionsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own tag and its own two
     * users.
     */
    private val tag = UUID.randomUUID().toString().take(6)
    private val ana = StandIn.user("Ana Red$tag")
    private val bruno = StandIn.user("Bruno Red$tag", "bruno$tag")
    /**
     * Sorting makes the key the same whichever user makes the request. For ids "b1" and "a2" the
     * key is "a2_b1".
     */
    private val pairKey = listOf(ana.profileId!!, bruno.profileId!!).sorted().joinToString("_")

    private fun signIn(user: TestUser, name: String): Ui = AppRun.signIn(user, name).ui

    /** Ana finds Bruno by part of his name on the "Buscar" tab and opens his profile. */
    private fun anaOpensBruno(): Ui {
        val ui = signIn(ana, "Ana Red$tag")
        ui.click("Buscar")
        // "uno red" appears inside "Bruno Red" but not inside "Ana Red", so only a part-of-name
        // match can find Bruno.
        ui.type("Buscar por nombre, usuario o categoría", "uno red$tag")
        ui.waitFor("Bruno Red$tag")
        ui.click("Bruno Red$tag")
        ui.waitFor("Mensaje")
        return ui
    }

    /**
     * The row is read with Ana's token. The result is null once no row exists for the pair.
     */
    private fun connection(): JSONObject? =
        JSONArray(StandIn.call("GET", "/rest/v1/connections?pair_key=eq.$pairKey", token = ana.token)).optJSONObject(0)

    @Test
    fun searchFindsByPartOfTheNameAndABlankQueryShowsNothing() {
        val ui = signIn(ana, "Ana Red$tag")
        ui.click("Buscar")
        ui.idle(1000)
        // The placeholder text is removed from the list because it disappears while the field
        // holds text, even a blank one.
        val empty = ui.texts() - "Buscar por nombre, usuario o categoría"
        ui.type("Buscar por nombre, usuario o categoría", "red$tag")
        ui.waitFor("Bruno Red$tag")
        assertTrue(ui.has("Ana Red$tag"))
        // The field now shows "red$tag" and is overwritten with two spaces, which the search must
        // treat as no query.
        ui.type("red$tag", "  ")
        ui.waitUntil("no results") { !ui.has("Bruno Red$tag") }
        ui.idle(500)
        // No results and no error: the screen as before any query (the placeholder aside).
        assertEquals(empty, ui.texts())

        ui.type("  ", "uno red$tag")
        ui.waitFor("@bruno$tag")
        assertFalse(ui.has("Ana Red$tag"))
        ui.click("Bruno Red$tag")
        ui.waitFor("Mensaje")
        assertTrue(ui.has("@bruno$tag"))
    }

    @Test
    fun connectSendsAPendingRequestWithANotificationAndASecondTapCancelsIt() {
        val ui = anaOpensBruno()
        ui.waitFor("+ Conectar")
        ui.click("+ Conectar")
        ui.waitFor("⏳ Pendiente")
        val row = connection()!!
        // The request is stored as PENDING, with Ana as requester and Bruno as addressee.
        assertEquals(listOf("PENDING", ana.profileId, bruno.profileId),
            listOf(row.getString("status"), row.getString("requester_profile_id"), row.getString("addressee_profile_id")))
        val note = JSONArray(StandIn.call("GET", "/rest/v1/notifications?profile_id=eq.${bruno.profileId}", token = bruno.token)).getJSONObject(0)
        assertEquals("CONNECTION_REQUEST", note.getString("type"))
        // Bruno receives a CONNECTION_REQUEST notification whose data points at this very
        // connection row.
        assertEquals(row.getString("id"), note.getJSONObject("data").getString("connection_id"))

        // Tapping the pending button again withdraws the request, and no row remains for the pair.
        ui.click("⏳ Pendiente")
        ui.waitFor("+ Conectar")
        assertEquals(null, connection())
    }

    @Test
    fun aRejectedRequestIsResentFromTheButton() {
        // Bruno's earlier request to Ana is recorded as REJECTED, which makes Ana's button offer a
        // retry.
        StandIn.call("POST", "/rest/v1/connections", JSONObject().put("requester_profile_id", bruno.profileId)
            .put("addressee_profile_id", ana.profileId).put("pair_key", pairKey).put("status", "REJECTED")
            .put("responded_at", "2024-01-01T00:00:00Z").toString(), bruno.token)
        val ui = anaOpensBruno()
        ui.waitFor("🔄 Reintentar")
        ui.click("🔄 Reintentar")
        ui.waitFor("⏳ Pendiente")
        val row = connection()!!
        // After the retry the pair's row is pending again, with Ana as requester and no
        // responded_at.
        assertEquals(listOf("PENDING", ana.profileId, true),
            listOf(row.getString("status"), row.getString("requester_profile_id"), row.isNull("responded_at")))
    }

    @Test
    fun theAddresseeAcceptsOnTheConnectionsScreenAndBothAreConnected() {
        // The row is posted without a status, and Bruno's screen must still count it as a pending
        // request.
        StandIn.call("POST", "/rest/v1/connections", JSONObject().put("requester_profile_id", ana.profileId)
            .put("addressee_profile_id", bruno.profileId).put("pair_key", pairKey).toString(), ana.token)
        val ui = signIn(bruno, "Bruno Red$tag")
        ui.click("Perfil")
        ui.waitFor("0 conexiones")
        ui.click("0 conexiones")
        ui.waitFor("Solicitudes pendientes (1)")
        ui.waitFor("Ana Red$tag")
        ui.click("Aceptar")
        // Accepting moves Ana from the pending list to the connections list, and the pending
        // section then disappears.
        ui.waitFor("Mis conexiones (1)")
        ui.waitUntil("the request to leave") { !ui.has("Solicitudes pendientes") }
        assertEquals("ACCEPTED", connection()!!.getString("status"))
        assertTrue(ui.has("Conexión activa"))
        ui.waitFor("Ana Red$tag")
        ui.click("Ana Red$tag")
        // On Ana's profile, Bruno sees the connected state and the count of one, and no connect
        // button.
        ui.waitFor("✅ Conectado")
        assertTrue(ui.has("1 conexiones"))
        assertFalse(ui.has("+ Conectar"))
    }
}
