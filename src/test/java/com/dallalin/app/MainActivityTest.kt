/*
 * Launches the app with no session and checks that it opens on the sign-in screen, which offers
 * Google sign-in.
 */
package com.dallalin.app

import com.dallalin.app.testutil.AppRun
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnLoginWithoutSession() {
        val ui = AppRun.launch().ui
        ui.waitFor("Iniciar sesión")
        assertTrue(ui.has("Continuar con Google"))
    }
}
