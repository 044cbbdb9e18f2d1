/*
 * The Bizz tab as a signed-in user reaches it: the services feed with its paging, likes, comments
 * and replies, and the author's profile from a post. Services are dated far ahead so that they
 * head the feed the whole stand-in shares; they are deleted afterwards.
 */
package com.dallalin.app.features.radarlink

import androidx.compose.ui.semantics.SemanticsProperties
import com.dallalin.app.testutil.AppRun
import com.dallalin.app.testutil.StandIn
import com.dallalin.app.testutil.TestUser
import com.dallalin.app.testutil.Ui
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.time.Instant
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BizzFeedTest {
    /**
     * A random four-character tag makes the titles unique to this test instance, so text filters
     * skip other services in the shared feed.
     */
    private val tag = UUID.randomUUID().toString().take(4)
    /**
     * 36500 days ahead; service n is stamped n seconds later, so a higher n is newer.
     */
    private val base = Instant.now().plus(Duration.ofDays(36500))
    /**
     * Every owner is recorded for the cleanup after each test; repeats are dropped there.
     */
    private val owners = mutableListOf<TestUser>()

    /**
     * The insert asks for return=representation, so the response is an array holding the new row,
     * whose id is returned.
     */
    private fun service(owner: TestUser, title: String, second: Long): String {
        owners += owner
        val row = JSONObject().put("profile_id", owner.profileId).put("title", title)
            .put("description", "Detalle de $title").put("created_at", base.plusSeconds(second).toString())
        return JSONArray(StandIn.call("POST", "/rest/v1/services", row.toString(), owner.token, "return=representation"))
            .getJSONObject(0).getString("id")
    }

    /**
     * Rows come back oldest first, so index 1 is the second row created.
     */
    private fun rows(table: String, serviceId: String) = JSONArray(StandIn.call("GET", "/rest/v1/$table?service_id=eq.$serviceId&order=created_at"))

    /**
     * A like or comment button stays disabled while its request runs, and a tap on it then does
     * nothing; the stand-in may hold the row before the app has the answer.
     */
    private fun Ui.noControlDisabled() = nodes().none { SemanticsProperties.Disabled in it.config }

    private fun openBizz(user: TestUser): Ui {
        // Sign-in returns once the Bizz tab is on screen; the click then opens it.
        val ui = AppRun.signIn(user, "Bizz").ui
        ui.click("Bizz")
        return ui
    }

    /**
     * Deletes every service of each owner once, using that owner's token.
     */
    @After
    fun deleteServices() = owners.distinct().forEach { StandIn.call("DELETE", "/rest/v1/services?profile_id=eq.${it.profileId}", token = it.token) }

    @Test
    fun feedShowsNewestFirstAndTheNextPageOnScrolling() {
        val ana = StandIn.user("Ana Bizz")
        val beto = StandIn.user("Beto Bizz")
        (1..7L).forEach { service(if (it % 2 == 0L) ana else beto, "Servicio $tag-$it", it) }
        // Services 2, 4 and 6 are Ana's and 1, 3, 5 and 7 Beto's, so 7 is newest and written by
        // Beto.
        val ui = openBizz(ana)
        ui.waitFor("Servicio $tag-7")
        assertEquals(true, ui.has("Beto Bizz"))
        val seen = mutableListOf<String>()
        // Each pass adds titles not yet seen, in screen order; until all seven are collected it
        // scrolls and returns false so the wait tries again.
        ui.waitUntil("the seven services") {
            ui.texts().filter { it.startsWith("Servicio $tag-") && it !in seen }.forEach { seen += it }
            seen.size == 7 || run { ui.scroll(); false }
        }
        // The order titles first appeared in must be 7 down to 1.
        assertEquals((7 downTo 1).map { "Servicio $tag-$it" }, seen)
    }

    @Test
    fun likeAndUnlikeAreCountedAndSaved() {
        val ana = StandIn.user("Ana Bizz")
        val beto = StandIn.user("Beto Bizz")
        val id = service(beto, "Servicio $tag", 100)
        // Beto likes his own service first, so the counter starts at 1.
        StandIn.call("POST", "/rest/v1/radar_link_likes", JSONObject().put("service_id", id).put("profile_id", beto.profileId).toString(), beto.token)
        val ui = openBizz(ana)
        ui.waitFor("Me gusta 1")
        ui.click("Me gusta 1")
        ui.waitFor("Me gusta 2")
        // Waiting for the row alone is not enough: the button may still be disabled, and the next
        // tap would then be lost.
        ui.waitUntil("Ana's like saved") { rows("radar_link_likes", id).length() == 2 }
        ui.waitUntil("the like's answer in the app") { ui.noControlDisabled() }
        ui.click("Me gusta 2")
        ui.waitFor("Me gusta 1")
        // Unliking removes Ana's row and keeps Beto's.
        ui.waitUntil("Ana's like removed") { rows("radar_link_likes", id).length() == 1 }
    }

    @Test
    fun commentAndReplyShowMyNameAndAnEmptyCommentIsNotSent() {
        val ana = StandIn.user("Ana Bizz")
        val beto = StandIn.user("Beto Bizz")
        val id = service(beto, "Servicio $tag", 100)
        StandIn.call("POST", "/rest/v1/radar_link_comments",
            JSONObject().put("service_id", id).put("profile_id", beto.profileId).put("content", "Hola de Beto").toString(), beto.token)
        val ui = openBizz(ana)
        ui.waitFor("Comentar 1")
        ui.click("Comentar 1")
        // A comment of spaces only; after Enviar and half a second, the table must still hold only
        // Beto's comment.
        ui.type("Escribe un comentario", "   ")
        ui.click("Enviar")
        ui.idle(500)
        assertEquals(1, rows("radar_link_comments", id).length())

        ui.type("Escribe un comentario", "Me interesa")
        ui.click("Enviar")
        ui.waitUntil("the comment saved") { rows("radar_link_comments", id).length() == 2 }
        // The second row by creation time is Ana's comment.
        val commentId = rows("radar_link_comments", id).getJSONObject(1).getString("id")
        // The reply is written first: Enviar is enabled again once the app has the saved comment
        // that the reply answers.
        ui.type("Escribe un comentario", "¿Cuándo puedes?")
        ui.waitUntil("the comment's answer in the app") { ui.noControlDisabled() }
        ui.click("Responder")
        // The banner confirms the reply targets Ana's comment.
        ui.waitFor("Respondiendo a Ana Bizz")
        ui.click("Enviar")
        ui.waitUntil("the reply saved") { rows("radar_link_comments", id).length() == 3 }
        // The reply stores Ana's comment as its parent.
        assertEquals(commentId, rows("radar_link_comments", id).getJSONObject(2).getString("parent_comment_id"))
        // The counter includes the reply, so it reads 3.
        ui.waitFor("Comentar 3")
        val texts = ui.texts()
        // In the screen's text order each new message is directly preceded by its author, the
        // signed-in user.
        assertEquals(listOf("Ana Bizz", "Me interesa"), texts.subList(texts.indexOf("Me interesa") - 1, texts.indexOf("Me interesa") + 1))
        assertEquals(listOf("Ana Bizz", "¿Cuándo puedes?"), texts.subList(texts.indexOf("¿Cuándo puedes?") - 1, texts.indexOf("¿Cuándo puedes?") + 1))
    }

    @Test
    fun tappingTheAuthorOpensTheirProfile() {
        val ana = StandIn.user("Ana Bizz")
        // A fresh handle, so @handle can only appear on Beto's profile.
        val handle = "beto" + UUID.randomUUID().toString().take(6)
        val beto = StandIn.user("Beto Bizz", handle)
        service(beto, "Servicio $tag", 100)
        val ui = openBizz(ana)
        ui.waitFor("Servicio $tag")
        // Tapping the author's name on the post must open that author's profile.
        ui.click("Beto Bizz")
        ui.waitFor("@$handle")
    }
}
