/*
 * Runs the app's own Supabase client through auth, PostgREST rows, RPC, storage and realtime
 * against the StandIn server. setUp prepares AppRun before SupabaseProvider.init builds the
 * client. Each test then runs its suspend body through io and creates its own account with signUp
 * under a random email. Whatever session the client holds decides which user later requests act
 * as, so sign-outs and new sign-ups change who writes the rows that follow.
 */
package com.dallalin.app.core.supabase

import androidx.test.core.app.ApplicationProvider
import com.dallalin.app.testutil.AppRun
import com.dallalin.app.testutil.StandIn
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI
import java.util.UUID

/** The app's own client (SupabaseProvider.client) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SupabaseStandInTest {
    /**
     * This is a getter, so each use reads SupabaseProvider.client anew. A plain val would be read
     * when the test instance is built, which happens before setUp has called init.
     */
    private val client get() = SupabaseProvider.client

    @Before
    fun setUp() {
        AppRun.prepare()
        SupabaseProvider.init(ApplicationProvider.getApplicationContext())
    }

    /**
     * The JUnit thread blocks until the block ends, while the client calls run on Dispatchers.IO.
     * Any exception thrown inside reaches the test and fails it.
     */
    private fun io(block: suspend CoroutineScope.() -> Unit) = runBlocking { withContext(Dispatchers.IO) { block() } }

    /**
     * The password is fixed to "secret123", and the sign-in test reuses it. The final `!!` relies
     * on sign-up leaving the new account signed in.
     */
    private suspend fun signUp(name: String = "Eva"): String {
        client.auth.signUpWith(Email) {
            email = "s${UUID.randomUUID().toString().take(10)}@dallalin.test"
            password = "secret123"
            data = buildJsonObject { put("display_name", name) }
        }
        return client.auth.currentUserOrNull()!!.id
    }

    @Test
    fun authSignUpSignInRefreshUserAndSignOut() = io {
        signUp("Eva")
        val email = client.auth.currentUserOrNull()!!.email!!
        client.auth.signOut()
        assertNull(client.auth.currentSessionOrNull())
        // runCatching keeps the failed sign-in from ending the test, so the error type can be
        // checked.
        val wrong = runCatching { client.auth.signInWith(Email) { this.email = email; password = "nope-nope" } }
        assertTrue(wrong.exceptionOrNull() is RestException)
        client.auth.signInWith(Email) { this.email = email; password = "secret123" }
        val first = client.auth.currentSessionOrNull()!!.refreshToken
        client.auth.refreshCurrentSession()
        // Refreshing the session has to hand out a new refresh token, not return the same one.
        assertNotEquals(first, client.auth.currentSessionOrNull()!!.refreshToken)
        val user = client.auth.retrieveUserForCurrentSession()
        // The display_name put into the sign-up data comes back in the user metadata.
        assertEquals("Eva", user.userMetadata!!["display_name"]!!.jsonPrimitive.content)
        client.auth.signOut()
        assertNull(client.auth.currentUserOrNull())
    }

    @Test
    fun restRowsWithFiltersUpsertAndErrors() = io {
        val uid = signUp()
        val handle = "t" + UUID.randomUUID().toString().take(8)
        client.from("profiles").upsert(buildJsonObject { put("user_id", uid); put("display_name", "Eva"); put("handle", handle) }) { onConflict = "user_id" }
        // Both upserts target the same row through onConflict on user_id. The second one leaves
        // out handle, yet the select below still matches on it, so the first write's handle
        // survives the update.
        client.from("profiles").upsert(buildJsonObject { put("user_id", uid); put("display_name", "Eva Ruiz") }) { onConflict = "user_id" }
        // ilike "eva%" matches "Eva Ruiz" regardless of case. decodeSingle needs exactly one
        // matching row.
        val row = client.from("profiles").select(Columns.list("id", "display_name", "handle")) {
            filter { eq("user_id", uid); ilike("display_name", "eva%"); neq("handle", "x"); isIn("handle", listOf(handle, "y")) }
        }.decodeSingle<JsonObject>()
        assertEquals("Eva Ruiz", row["display_name"]!!.jsonPrimitive.content)
        val pid = row["id"]!!.jsonPrimitive.content
        // Rows S1, S2 and S3 are inserted; S2 then gets a description and S3 is deleted. The or
        // filter keeps S1 by title and S2 by description. Descending order gives S2 then S1, and
        // range(0, 1) keeps both rows because the range includes its end.
        client.from("services").insert(listOf(1, 2, 3).map { n -> buildJsonObject { put("profile_id", pid); put("title", "S$n") } })
        client.from("services").update({ set("description", "nuevo") }) { filter { eq("profile_id", pid); eq("title", "S2") } }
        client.from("services").delete { filter { eq("profile_id", pid); eq("title", "S3") } }
        val services = client.from("services").select {
            filter { eq("profile_id", pid); or { eq("title", "S1"); eq("description", "nuevo") } }
            order("title", Order.DESCENDING); range(0, 1)
        }.decodeList<JsonObject>()
        assertEquals(listOf("S2", "S1"), services.map { it["title"]!!.jsonPrimitive.content })
        // media_type is never written by this test, so the "IMAGE" value comes from the server's
        // default.
        assertEquals("IMAGE", services[0]["media_type"]!!.jsonPrimitive.content)
        // Another account taking the same handle is refused as a unique violation.
        client.auth.signOut()
        val other = signUp()
        // A second account inserting the same handle must fail with an error message containing
        // "duplicate".
        val taken = runCatching { client.from("profiles").insert(buildJsonObject { put("user_id", other); put("handle", handle) }) }
        assertTrue((taken.exceptionOrNull() as RestException).message!!.contains("duplicate", ignoreCase = true))
    }

    @Test
    fun rpcStorageAndRealtime() = io {
        val uid = signUp()
        val pid = client.from("profiles").insert(buildJsonObject { put("user_id", uid) }) { select() }
            .decodeSingle<JsonObject>()["id"]!!.jsonPrimitive.content
        // The RPC writes an fcm_tokens row, and the test checks it by searching the raw REST
        // response for the device id.
        client.postgrest.rpc("register_fcm_token", buildJsonObject { put("p_profile_id", pid); put("p_token", "tok"); put("p_device_id", "dev-$pid"); put("p_device_info", "test") })
        assertTrue(StandIn.call("GET", "/rest/v1/fcm_tokens?profile_id=eq.$pid").contains("dev-$pid"))

        val bucket = client.storage.from("fotosperfil")
        bucket.upload("$uid.txt", "hola".toByteArray()) { upsert = true }
        // The uploaded bytes are read back over a plain HTTP request to the public URL, without
        // going through the client.
        assertEquals("hola", URI(bucket.publicUrl("$uid.txt")).toURL().readText())

        val channel = client.channel("test-$pid")
        val inserts = channel.postgresChangeFlow<PostgresAction.Insert>("public") { table = "notifications"; filter("profile_id", FilterOperator.EQ, pid) }
        // Collection starts before the subscription and the insert, so the insert event cannot be
        // missed. If no event arrives within 10 seconds, withTimeout fails the test.
        val received = async { withTimeout(10_000) { inserts.first() } }
        // blockUntilSubscribed makes the insert below happen only after the channel is listening.
        channel.subscribe(blockUntilSubscribed = true)
        client.from("notifications").insert(buildJsonObject { put("profile_id", pid); put("type", "CONNECTION_REQUEST"); put("title", "Hola") })
        assertEquals("Hola", received.await().record["title"]!!.jsonPrimitive.content)
        client.realtime.removeChannel(channel)
    }
}
