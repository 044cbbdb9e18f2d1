/*
 * Settings, the radar terms and the plans as a signed-in user reaches them from their profile:
 * incognito, sign out, consent, and buying a plan through the Play billing stand-in (unpaid, and
 * paid only where this test sets it).
 */
package com.dallalin.app.features.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import com.android.billingclient.api.StandInPlayStore
import com.dallalin.app.core.notifications.NotificationRepository
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.testutil.AppRun
import com.dallalin.app.testutil.StandIn
import com.dallalin.app.testutil.TestUser
import com.dallalin.app.testutil.Ui
import io.github.jan.supabase.auth.auth
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Reads the profile row by auth user id and takes the first one returned.
     */
    private fun profile(user: TestUser): JSONObject = JSONArray(StandIn.call("GET", "/rest/v1/profiles?user_id=eq.${user.id}")).getJSONObject(0)

    /** Signs in and opens [entry] ("Ajustes" or "Planes") from my profile. */
    private fun open(user: TestUser, entry: String): Ui {
        // Sign-in waits until the Perfil tab shows; the idle at the end lets the chosen screen
        // load.
        val ui = AppRun.signIn(user, "Perfil").ui
        ui.click("Perfil")
        ui.waitFor(entry)
        ui.click(entry)
        ui.idle(1000)
        return ui
    }

    /**
     * single fails unless exactly one toggleable node is on screen.
     */
    private fun Ui.incognitoSwitch() = nodes().single { SemanticsProperties.ToggleableState in it.config }

    private fun Ui.toggleIncognito() {
        // Calls the switch's click action directly instead of tapping at coordinates.
        incognitoSwitch().config[SemanticsActions.OnClick].action!!()
        idle()
    }

    @Test
    fun incognitoHidesMyProfileAndIsKeptForMe() {
        val user = StandIn.user("Inés Incógnito")
        // An upsert on user_id merges share_location = true into the profile, so the check below
        // shows incognito turning it off.
        StandIn.call("POST", "/rest/v1/profiles?on_conflict=user_id", """{"user_id":"${user.id}","share_location":true}""", user.token, "resolution=merge-duplicates")
        val ui = open(user, "Ajustes")
        ui.waitFor("Modo Incógnito")
        ui.toggleIncognito()
        ui.waitFor("Modo Incógnito activado")
        // Both visibility and location sharing must end false in the stored profile.
        ui.waitUntil("the profile hidden") { profile(user).let { !it.getBoolean("is_visible") && !it.getBoolean("share_location") } }

        ui.click("Volver")
        // Back on the profile, the settings screen's text is gone.
        ui.waitUntil("my profile") { !ui.has("Modo Incógnito") }
        ui.click("Ajustes")
        ui.idle(1000)
        // Reopening settings shows the switch on, read back from what was saved.
        ui.waitUntil("the switch on again") { ui.incognitoSwitch().config[SemanticsProperties.ToggleableState] == ToggleableState.On }
        ui.toggleIncognito()
        ui.waitFor("Modo Incógnito desactivado")
        // The snackbar shows at once; the switch follows when the view model's request returns.
        ui.waitUntil("the switch off") { ui.incognitoSwitch().config[SemanticsProperties.ToggleableState] == ToggleableState.Off }
    }

    @Test
    fun signOutEndsTheSessionAndTheNextStartShowsLogin() {
        val user = StandIn.user("Sergio Salida")
        val ui = open(user, "Ajustes")
        ui.waitFor("Cerrar sesión")
        // The access token is kept to check afterwards that sign-out revoked it.
        val token = SupabaseProvider.client.auth.currentAccessTokenOrNull()!!
        val device = NotificationRepository.installationId()
        // Registers a push token for this installation's id, which sign-out must delete.
        StandIn.call("POST", "/rest/v1/fcm_tokens", """{"profile_id":"${user.profileId}","token":"t-$device","device_id":"$device"}""", user.token)
        ui.click("Cerrar sesión")
        ui.waitFor("Iniciar sesión")
        assertEquals(0, JSONArray(StandIn.call("GET", "/rest/v1/fcm_tokens?device_id=eq.$device")).length())
        // The old token must now be refused by the auth user endpoint.
        assertTrue(runCatching { StandIn.call("GET", "/auth/v1/user", token = token) }.isFailure)
        // A fresh launch must start at login, not restore the session.
        AppRun.launch().ui.waitFor("Iniciar sesión")
    }

    @Test
    fun radarTermsAcceptedStayAcceptedUntilWithdrawn() {
        val ui = open(StandIn.user("Teresa Términos"), "Ajustes")
        // A new user has not yet accepted the radar terms.
        ui.waitFor("Pendientes de aceptar")
        ui.click("Datos y Términos del Radar")
        ui.waitFor("Revisión pendiente")
        // Both the acknowledgement and the agreement are needed before the terms count as
        // accepted.
        ui.click("Entiendo qué datos comparte el radar")
        ui.click("Estoy de acuerdo")
        ui.waitFor("Aceptados")
        ui.idle(1000)
        ui.click("Datos y Términos del Radar")
        ui.waitFor("Consentimiento activo")
        // The acceptance date shown is today's, formatted as dd/MM/yyyy in the default locale.
        assertTrue(ui.has("Aceptado el " + SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())))
        // Withdrawing returns the terms to pending, both in detail and in the settings list.
        ui.click("Retirar")
        ui.waitFor("Revisión pendiente")
        ui.click("Volver")
        ui.waitFor("Pendientes de aceptar")
    }

    @Test
    fun plansShowStorePricesAndAnUnpaidPurchaseChangesNothing() {
        val user = StandIn.user("Pablo Planes")
        val ui = open(user, "Planes")
        ui.waitFor("Plan Actual")
        // The store's prices must appear on the plan cards.
        ui.scrollTo("US$ 6.99")
        ui.scrollTo("Suscribirme")
        ui.click("Suscribirme")
        ui.idle(500)
        // With the store answering unpaid, the button stays and the stored plan is still INITIAL.
        assertTrue(ui.has("Suscribirme"))
        assertEquals("INITIAL", profile(user).getString("plan_type"))
        ui.scrollTo("US$ 14.99")
    }

    @Test
    fun aPaidPurchaseActivatesPro() {
        val user = StandIn.user("Paula Paga")
        val ui = open(user, "Planes")
        ui.scrollTo("US$ 6.99")
        ui.scrollTo("Suscribirme")
        // Only this click gets a paid answer; the flag is reset in finally even if the wait fails,
        // so later tests see unpaid purchases.
        StandInPlayStore.answerPaid = true
        try {
            ui.click("Suscribirme")
            ui.waitFor("¡Plan PRO activado!")
        } finally {
            StandInPlayStore.answerPaid = false
        }
        // The paid purchase is saved as PRO on the profile.
        assertEquals("PRO", profile(user).getString("plan_type"))
        assertTrue(ui.has("Plan Actual"))
    }
}
