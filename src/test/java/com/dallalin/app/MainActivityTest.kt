package com.dallalin.app

import com.dallalin.app.testutil.Ui
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnLoginWithoutSession() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = Ui(activity)
        ui.waitFor("Iniciar sesión")
        assertTrue(ui.has("Continuar con Google"))
    }
}
