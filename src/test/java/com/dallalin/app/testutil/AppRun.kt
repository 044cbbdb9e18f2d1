/*
 * Starts the app the way Android would, under Robolectric: the Supabase stand-in running, the
 * manifest's content providers installed (Robolectric leaves that to the test), the app-wide
 * singletons an earlier test built in this JVM dropped, then MainActivity launched. StandIn makes
 * test data straight through the stand-in's HTTP API.
 */
package com.dallalin.app.testutil

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.dallalin.app.MainActivity
import com.dallalin.app.core.di.AppModule
import com.dallalin.app.core.supabase.SupabaseProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.util.UUID

class AppRun(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val ui = Ui(controller.get())

    companion object {
        fun launch(intent: Intent? = null): AppRun {
            prepare()
            val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)
            return AppRun(controller.setup())
        }

        /** Everything but the activity: the stand-in, fresh singletons, the providers. */
        fun prepare() {
            StandIn.ensureRunning()
            listOf(SupabaseProvider, AppModule).forEach { obj ->
                obj.javaClass.declaredFields.filter { it.name.startsWith("_") }.forEach {
                    it.isAccessible = true
                    it.set(obj, null)
                }
            }
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers.orEmpty()
                .sortedByDescending { it.initOrder }
                .forEach {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
                }
        }
    }
}

/** A user of the stand-in, with the session its sign-up returned. */
data class TestUser(val id: String, val email: String, val password: String, val token: String, val profileId: String?)

object StandIn {
    const val URL = "http://127.0.0.1:54321"
    const val ANON = "dallalin-local-anon-key"

    fun ensureRunning() {
        if (runCatching { Socket("127.0.0.1", 54321).close() }.isSuccess) return
        val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/supabase/start.sh").exists() }
        check(ProcessBuilder("bash", "stubs/supabase/start.sh").directory(root).inheritIO().start().waitFor() == 0) {
            "The Supabase stand-in did not start"
        }
    }

    fun call(method: String, path: String, body: String? = null, token: String = ANON, prefer: String? = null): String {
        val conn = URI("$URL$path").toURL().openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("apikey", ANON)
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json")
        prefer?.let { conn.setRequestProperty("Prefer", it) }
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.readText().orEmpty()
        check(conn.responseCode < 400) { "$method $path -> ${conn.responseCode}: $text" }
        return text
    }

    /** Signs up a new user; with [handle], also the completed profile row the app reads. */
    fun user(name: String = "Ana Test", handle: String? = "h" + UUID.randomUUID().toString().take(8)): TestUser {
        val email = "u${UUID.randomUUID().toString().take(12)}@dallalin.test"
        val meta = JSONObject().put("display_name", name).apply { handle?.let { put("handle", it) } }
        val session = JSONObject(call("POST", "/auth/v1/signup",
            JSONObject().put("email", email).put("password", "secret123").put("data", meta).toString()))
        val id = session.getJSONObject("user").getString("id")
        val token = session.getString("access_token")
        val profileId = handle?.let {
            val row = JSONObject().put("user_id", id).put("display_name", name).put("handle", it).put("email", email)
            org.json.JSONArray(call("POST", "/rest/v1/profiles", row.toString(), token, "return=representation"))
                .getJSONObject(0).getString("id")
        }
        return TestUser(id, email, "secret123", token, profileId)
    }
}
