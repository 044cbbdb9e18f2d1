/*
 * Drives the whole app through AppRun and Ui by typing into fields, clicking texts and waiting for
 * texts to appear. Each result is then checked on the StandIn server through its REST and function
 * paths. The tests cover email sign-up with profile completion, email sign-in with the session
 * restored on the next launch, Google sign-in through the authorize redirect, and moving between
 * main tabs. Emails and handles carry random UUID parts, so separate runs do not collide.
 */
package com.dallalin.app.features.auth

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import com.dallalin.app.core.session.DataStoreSessionStorage
import com.dallalin.app.testutil.AppRun
import com.dallalin.app.testutil.StandIn
import com.dallalin.app.testutil.Ui
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AccountsTest {

    /**
     * The helper waits for the sign-in screen first, so it works right after launch and again
     * after a failed attempt.
     */
    private fun signIn(ui: Ui, email: String, password: String) {
        ui.waitFor("Iniciar sesión")
        ui.type("Correo electrónico", email)
        ui.type("Contraseña", password)
        ui.click("Entrar")
    }

    /**
     * optJSONObject returns null when no profile row exists for the user.
     */
    private fun profileOf(userId: String) =
        JSONArray(StandIn.call("GET", "/rest/v1/profiles?user_id=eq.$userId")).optJSONObject(0)

    @Test
    fun signUpThenCompleteProfileAndLandHome() {
        val takenHandle = "h" + UUID.randomUUID().toString().take(8)
        val otra = StandIn.user("Otra", takenHandle)
        val ui = AppRun.launch().ui
        ui.waitFor("Iniciar sesión")
        ui.click("¿No tienes cuenta? Regístrate")
        ui.type("Nombre para mostrar", "Carla Nueva")
        ui.type("Contraseña", "secret123")
        // The first attempt has no email, so it must stop at the email validation message.
        ui.click("Registrarme")
        ui.waitFor("Por favor, ingresa un correo electrónico válido.")
        val email = "n${UUID.randomUUID().toString().take(10)}@dallalin.test"
        ui.type("Correo electrónico", email)
        ui.click("Registrarme")
        ui.waitFor("Casi listo")
        assertTrue(ui.has("Carla Nueva"))
        // The handle already belongs to Otra, so Finalizar must show the handle error.
        ui.type("usuario", takenHandle)
        ui.click("Finalizar")
        ui.waitFor("El nombre de usuario ya existe o hubo un error de red.")
        val handle = "c" + UUID.randomUUID().toString().take(8)
        // The first argument picks the field by the text it shows, and after the failed attempt
        // the handle field still shows takenHandle.
        ui.type(takenHandle, handle)
        ui.click("Finalizar")
        var userId: String? = null
        // The loop polls until a profile with the new handle exists and keeps its user_id for the
        // later steps.
        ui.waitUntil("the completed profile") {
            userId = JSONArray(StandIn.call("GET", "/rest/v1/profiles?handle=eq.$handle")).optJSONObject(0)?.getString("user_id")
            userId != null
        }
        // Otra writes to her: the new account's bell counts it in this session.
        val conv = JSONArray(StandIn.call("POST", "/rest/v1/conversations", """{"user1":"${otra.id}","user2":"$userId"}""", otra.token, "return=representation")).getJSONObject(0).getString("id")
        StandIn.call("POST", "/functions/v1/send-notification", JSONObject().put("event_type", "NEW_MESSAGE").put("conversation_id", conv)
            .put("sender_user_id", otra.id).put("preview", "Hola Carla").toString(), otra.token)
        ui.waitFor("Bienvenido,")
        ui.waitFor("Carla Nueva")
        ui.waitUntil("the bell counting the message") { ui.badge() == 1 }
        // The profile has to store the email the account signed up with.
        assertEquals(email, profileOf(userId!!).getString("email"))
    }

    @Test
    fun signInWritesPresenceAndTheNextStartRestoresTheSession() {
        val user = StandIn.user("Berta Login")
        val ui = AppRun.launch().ui
        signIn(ui, user.email, "wrong-password")
        ui.waitFor("Correo o contraseña incorrectos.")
        signIn(ui, user.email, user.password)
        ui.waitFor("Berta Login")

        val again = AppRun.launch().ui
        again.waitFor("Berta Login")
        assertFalse(again.has("Iniciar sesión"))
        again.waitUntil("last_seen_at") { !profileOf(user.id).isNull("last_seen_at") }
    }

    @Test
    fun googleSignInThroughTheAuthorizeRedirect() {
        val run = AppRun.launch()
        run.ui.waitFor("Continuar con Google")
        run.ui.click("Continuar con Google")
        lateinit var opened: Intent
        // Robolectric records the activity the app started. The also block keeps that intent once
        // one appears.
        run.ui.waitUntil("the custom tab") { shadowOf(run.activity.application).nextStartedActivity?.also { opened = it } != null }
        assertTrue(opened.data.toString().startsWith("${StandIn.URL}/auth/v1/authorize?provider=google"))
        // The stand-in's authorize step plays Google: it signs the account in and redirects.
        val email = "g${UUID.randomUUID().toString().take(10)}@gmail.test"
        val conn = URI("${opened.data}&login_hint=$email").toURL().openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header can be read. That header holds the
        // app's callback with the access token in its fragment.
        conn.instanceFollowRedirects = false
        val location = conn.getHeaderField("Location")
        assertTrue(location.startsWith("com.dallalin.app://login-callback#access_token="))
        // The callback is delivered to the running activity as a new VIEW intent, just as a
        // browser redirect would deliver it.
        run.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
        // The Google account has no profile yet, so the app lands on profile completion.
        run.ui.waitFor("Casi listo")
        run.ui.waitUntil("the session store holding the Google account") {
            runBlocking { DataStoreSessionStorage(run.activity).read() }?.email == email
        }

        val again = AppRun.launch().ui
        // On a fresh launch the app goes straight back to profile completion, so the session
        // persisted while the profile is still incomplete.
        again.waitFor("Casi listo")
    }

    @Test
    fun tabsAndSwipesMoveBetweenMainTabs() {
        val user = StandIn.user("Dora Tabs")
        val run = AppRun.launch()
        signIn(run.ui, user.email, user.password)
        run.ui.waitFor("Dora Tabs")
        run.ui.click("Bizz")
        run.ui.waitFor("Descubre oportunidades")
        run.ui.click("Buscar")
        run.ui.waitFor("Servicios & Emprendedores")
        // Waiting for the transition to end keeps it from absorbing the swipe below.
        run.ui.idle(1000) // the tab's transition ends
        // A leftward swipe over the content moves to the next tab, Mensajes.
        val view = run.activity.window.decorView
        val t = SystemClock.uptimeMillis()
        val y = view.height / 2f
        // The swipe presses at 80% of the width and makes ten moves, one every 16 ms, each 6%
        // further left. The tenth move reaches 0.8 − 10 × 0.06 = 20%, where the finger lifts at
        // 200 ms, after travelling 60% of the width.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.width * 0.8f, y, 0))
        for (i in 1..10) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, view.width * (0.8f - i * 0.06f), y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, view.width * 0.2f, y, 0))
        run.ui.waitFor("Chats")
    }
}
