package com.dallalin.app.features.auth

import com.dallalin.app.testutil.AppRun
import com.dallalin.app.testutil.StandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @Test
    fun signInWithEmailGoesHomeAfterAWrongPassword() {
        val user = StandIn.user("Berta Login")
        val ui = AppRun.launch().ui
        ui.waitFor("Iniciar sesión")
        ui.type("Correo electrónico", user.email)
        ui.type("Contraseña", "wrong-password")
        ui.click("Entrar")
        ui.waitFor("Correo o contraseña incorrectos.")
        ui.type("Contraseña", user.password)
        ui.click("Entrar")
        ui.waitFor("Berta Login")
    }
}
