/*
 * The sign-in and sign-up forms over AuthViewModel's state. Every field shows the value from
 * state and sends each edit back through the view model; the actions call login, signUp and
 * signInWithGoogle. Navigation after a successful sign-in comes from the view model's events,
 * which the nav graph handles. While loading, the actions are disabled and a spinner shows; a
 * non-null error is shown under the fields.
 */
package com.dallalin.app.features.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallalin.app.R
import com.dallalin.app.ui.components.responsiveHorizontalPadding
import com.dallalin.app.ui.theme.DallaLinColors

@Composable
fun LoginScreen(viewModel: AuthViewModel, onRegister: () -> Unit) {
    // The by delegate reads the view model's state flow, so every new AuthState recomposes this
    // screen and all the fields below read from that one snapshot.
    val state by viewModel.state.collectAsState()
    // The trailing lambda becomes AuthForm's ColumnScope content, so these children stack under
    // the logo and title with the form's 12 dp spacing and centring.
    AuthForm("Iniciar sesión", state) {
        EmailAndPassword(state, viewModel)
        // The view model's login is passed as a function reference; ErrorAndAction places any
        // error text directly above the main button.
        ErrorAndAction(state, "Entrar", viewModel::login)
        // The Google button shares the isLoading flag with the main button, so neither can start a
        // second request while one is running; it shows no spinner of its own.
        OutlinedButton(onClick = viewModel::signInWithGoogle, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Continuar con Google", color = Color.White)
        }
        // This only invokes the navigation callback passed in; nothing on the view model is called
        // here.
        TextButton(onClick = onRegister) { Text("¿No tienes cuenta? Regístrate", color = DallaLinColors.LightBlue) }
    }
}

@Composable
fun RegisterScreen(viewModel: AuthViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    // Same form shell as login, with two extra fields ahead of the shared email and password pair.
    AuthForm("Crear cuenta", state) {
        // These two fields use AuthField's default text keyboard, so they are never masked.
        AuthField(state.displayName, viewModel::onDisplayNameChange, "Nombre para mostrar", state)
        AuthField(state.handle, viewModel::onHandleChange, "@usuario", state)
        EmailAndPassword(state, viewModel)
        // The action label and the signUp reference are the only differences from the login button
        // row.
        ErrorAndAction(state, "Registrarme", viewModel::signUp)
        TextButton(onClick = onBack) { Text("¿Ya tienes cuenta? Inicia sesión", color = DallaLinColors.LightBlue) }
    }
}

@Composable
private fun AuthForm(title: String, state: AuthState, content: @Composable ColumnScope.() -> Unit) {
    // The background comes before the insets padding, so the dark colour also fills behind the
    // system bars while the content is kept inside the safe area; vertical scrolling keeps the
    // whole form reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DallaLinColors.DarkBackground)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = responsiveHorizontalPadding(), vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.logo), contentDescription = "DallaLin", modifier = Modifier.size(72.dp))
        Text(title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // Content runs in this Column's scope, so it inherits the spacing and horizontal centring
        // set above.
        content()
    }
}

/**
 * Both screens share this pair, so email always comes before password on each form.
 */
@Composable
private fun EmailAndPassword(state: AuthState, viewModel: AuthViewModel) {
    AuthField(state.email, viewModel::onEmailChange, "Correo electrónico", state, KeyboardType.Email)
    // KeyboardType.Password does double duty: it picks the keyboard and also turns on masking in
    // AuthField.
    AuthField(state.password, viewModel::onPasswordChange, "Contraseña", state, KeyboardType.Password)
}

/**
 * The keyboard type is the only switch for masking; no separate flag exists.
 */
@Composable
private fun AuthField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    state: AuthState,
    type: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        enabled = !state.isLoading,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ErrorAndAction(state: AuthState, label: String, onClick: () -> Unit) {
    // The error line appears only when error is non-null, so an empty form shows no gap above the
    // button.
    state.error?.let { Text(it, color = DallaLinColors.Error, fontSize = 13.sp) }
    Button(
        onClick = onClick,
        enabled = !state.isLoading,
        colors = ButtonDefaults.buttonColors(containerColor = DallaLinColors.SkyBlue),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // While loading, the spinner replaces the label inside the full-width button, so the
        // button keeps its size.
        if (state.isLoading) CircularProgressIndicator(color = Color.White, modifier = Modifier.size(20.dp))
        else Text(label, color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}
