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
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.Choreographer
import android.view.ViewGroup
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.findViewTreeCompositionContext
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.datastore.preferences.core.edit
import androidx.startup.Initializer
import androidx.test.core.app.ApplicationProvider
import com.dallalin.app.MainActivity
import com.dallalin.app.core.di.AppModule
import com.dallalin.app.core.session.getDataStore
import com.dallalin.app.core.supabase.SupabaseProvider
import com.google.firebase.FirebaseApp
import java.io.File
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

class AppRun(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val ui = Ui(controller.get())

    companion object {
        fun launch(intent: Intent? = null): AppRun {
            prepare()
            val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)
            return AppRun(controller.setup().also { launched += it })
        }

        /** Launches the app and signs [user] in on the login screen; returns once [shows] is on screen. */
        fun signIn(user: TestUser, shows: String): AppRun = launch().also {
            it.ui.waitFor("Iniciar sesión")
            it.ui.type("Correo electrónico", user.email)
            it.ui.type("Contraseña", user.password)
            it.ui.click("Entrar")
            it.ui.waitFor(shows)
        }

        /** The device's network with or without Internet, told to the registered callbacks as Android would. */
        fun internet(on: Boolean) {
            val cm = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        }

        private var lastApp: Any? = null
        private val launched = mutableListOf<ActivityController<MainActivity>>()

        /** Everything but the activity: the stand-in, fresh singletons, the providers. */
        fun prepare() {
            StandIn.ensureRunning()
            // Frames come only as the tests advance the clock: otherwise each frame advances the
            // clock itself, and an endless animation (a spinner) never lets the looper go idle.
            ShadowChoreographer.setPaused(true)
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            // The device is online, as a phone would be (Robolectric's network has no capabilities).
            internet(true)
            if (app !== lastApp) {
                // A new test is a new process: drop what the last one left in static fields. The
                // startup initializers ran once in this JVM; those that keep a context take the new
                // app (ProcessLifecycleOwner stays as it is, started).
                lastApp = app
                // Its activities end with it: their compositions stop (their recomposers are shut
                // down, without lifecycle steps or detaching, which would run the last test's
                // queue), so they stop collecting app-wide flows such as a tapped notification's
                // destination, which goes to one collector only.
                launched.onEach {
                    (it.get().findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)?.findViewTreeCompositionContext() as? Recomposer)?.cancel()
                }.clear()
                listOf(
                    "com.russhwolf.settings.SettingsInitializer",
                    "io.github.jan.supabase.auth.SupabaseInitializer",
                    "io.github.jan.supabase.storage.SupabaseInitializer",
                ).forEach {
                    (Class.forName(it).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as Initializer<*>).create(app)
                }
                runBlocking { app.getDataStore().edit { it.clear() } }
                FirebaseApp.clearInstancesForTest()
                // Compose's main-thread dispatchers keep the last test's Choreographer, and wait
                // for good for the frame and the message that test's end dropped: this thread's
                // one is made anew, the app-wide one is pointed at this test's frames and woken.
                (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
                val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
                mapOf("choreographer" to Choreographer.getInstance(), "scheduledTrampolineDispatch" to false, "scheduledFrameDispatch" to false)
                    .forEach { (name, value) -> AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.set(main, value) }
                main.dispatch(EmptyCoroutineContext) {}
            }
            listOf(SupabaseProvider, AppModule).forEach { obj ->
                obj.javaClass.declaredFields.filter { it.name.startsWith("_") }.forEach {
                    it.isAccessible = true
                    it.set(obj, null)
                }
            }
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

    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    /** One call to the stand-in's HTTP API (java.net.http, as HttpURLConnection refuses PATCH). */
    fun call(method: String, path: String, body: String? = null, token: String = ANON, prefer: String? = null): String {
        val request = HttpRequest.newBuilder(URI("$URL$path"))
            .header("apikey", ANON)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .apply { prefer?.let { header("Prefer", it) } }
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        check(response.statusCode() < 400) { "$method $path -> ${response.statusCode()}: ${response.body()}" }
        return response.body()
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
