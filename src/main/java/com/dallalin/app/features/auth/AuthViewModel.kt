/*
 * Runs the email/password and Google sign-in and sign-up flow. Form fields, the loading flag and
 * the error text live in one state flow, and one-shot navigation events live in a second, nullable
 * flow. Sign-in calls only clear loading when they fail. On success, the session-status collector
 * started in init takes over: it queries the user's profile row, clears loading, and emits either
 * a complete-profile event or a home event. The UI must call consumeEvent after acting on an
 * event.
 */
package com.dallalin.app.features.auth

import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dallalin.app.core.di.AuthUseCases
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.dto.ProfileDTO
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.from
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.net.UnknownHostException

class AuthViewModel(
    private val useCases: AuthUseCases
) : ViewModel() {

    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * Being a StateFlow, the last event stays held and is replayed to new collectors until
     * consumeEvent resets it to null.
     */
    private val _events = MutableStateFlow<AuthEvent?>(null)
    val events: StateFlow<AuthEvent?> = _events.asStateFlow()

    init {
        // Route every authenticated session through the profile check
        SupabaseProvider.client.auth.sessionStatus.onEach { status ->
            if (status is SessionStatus.Authenticated) {
                // A status without a user is skipped entirely, so no event is emitted and loading
                // is left as it was.
                val userId = status.session.user?.id ?: return@onEach
                // A missing email is passed on as an empty string.
                checkProfileCompletion(userId, status.session.user?.email ?: "")
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Every field edit also clears the error, so a stale message disappears as soon as the user
     * types.
     */
    fun onEmailChange(v: String) { _state.update { it.copy(email = v, error = null) } }
    fun onPasswordChange(v: String) { _state.update { it.copy(password = v, error = null) } }
    fun onDisplayNameChange(v: String) { _state.update { it.copy(displayName = v, error = null) } }
    fun onHandleChange(v: String) { _state.update { it.copy(handle = v, error = null) } }

    private fun validateEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun signUp() {
        val s = _state.value
        // The pattern is checked on the untrimmed email, while the request below sends the trimmed
        // one.
        if (!validateEmail(s.email)) {
            _state.update { it.copy(error = "Por favor, ingresa un correo electrónico válido.") }
            return
        }
        // The check counts characters only, so a five-character password such as "abc12" is
        // rejected here before any network call.
        if (s.password.length < 6) {
            _state.update { it.copy(error = "La contraseña debe tener al menos 6 caracteres.") }
            return
        }

        // The snapshot s was taken before launching, so the request uses the form as it was when
        // signUp was called.
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            val metadata = mapOf(
                "display_name" to s.displayName,
                "handle" to s.handle
            )
            useCases.signUp(s.email.trim(), s.password, metadata).fold(
                onSuccess = { session ->
                    // If session.accessToken is empty, user must verify email
                    if (session.accessToken.isEmpty()) {
                        _state.update { 
                            it.copy(
                                isLoading = false, 
                                error = "Registro exitoso. Revisa tu correo electrónico para confirmar tu cuenta e iniciar sesión."
                            ) 
                        }
                    } else {
                        // With a token, only loading is cleared here. Navigation comes from the
                        // session collector once the status turns Authenticated.
                        _state.update { it.copy(isLoading = false) }
                    }
                },
                onFailure = { t -> _state.update { it.copy(isLoading = false, error = mapError(t)) } }
            )
        }
    }

    fun login() {
        val s = _state.value
        // Unlike signUp, login checks only for blank fields, not the email format or the password
        // length.
        if (s.email.isBlank() || s.password.isBlank()) {
            _state.update { it.copy(error = "Ingresa tu correo y contraseña.") }
            return
        }
        // On success loading stays true here. checkProfileCompletion clears it.
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            // On success the session status collector takes over
            useCases.signIn(s.email.trim(), s.password).onFailure { t ->
                _state.update { it.copy(isLoading = false, error = mapError(t)) }
            }
        }
    }

    fun signInWithGoogle() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            // The success branch is empty because the Authenticated status triggers the profile
            // lookup.
            useCases.signInWithGoogle().fold(
                onSuccess = {
                    // Authenticated state handler covers the profiles query
                },
                onFailure = { t ->
                    _state.update { it.copy(isLoading = false, error = mapError(t)) }
                }
            )
        }
    }

    private suspend fun checkProfileCompletion(userId: String, email: String) {
        try {
            // Fetches the profiles rows whose user_id equals the session's id and keeps the first
            // one. Any further rows are ignored.
            val profile = SupabaseProvider.client.from("profiles").select {
                filter { eq("user_id", userId) }
            }.decodeList<ProfileDTO>().firstOrNull()
            
            _state.update { it.copy(isLoading = false) }
            
            // A missing row, or a handle that is null or blank (for example ""), sends the user to
            // complete the profile.
            if (profile == null || profile.handle.isNullOrBlank()) {
                _events.value = AuthEvent.GoToCompleteProfile(userId, email)
            } else {
                _events.value = AuthEvent.GoHome(userId, email)
            }
        } catch (e: Exception) {
            _state.update { it.copy(isLoading = false) }
            // on any query error, route to home anyway
            _events.value = AuthEvent.GoHome(userId, email)
        }
    }

    /**
     * Exception types are checked first, then message substrings, case-insensitively and in order,
     * and the first match wins. For example, a message containing "Invalid login credentials" maps
     * to the wrong-credentials text. Anything unmatched shows the localized message, or the raw
     * message, or "sin mensaje".
     */
    private fun mapError(e: Throwable): String {
        val msg = e.message ?: ""
        return when {
            e is HttpRequestTimeoutException || e is ConnectTimeoutException -> "La conexión está tardando demasiado. Por favor, verifica tu internet."
            e is UnknownHostException -> "No hay conexión a internet."
            msg.contains("User already registered", ignoreCase = true) ||
            msg.contains("already exists", ignoreCase = true) -> "Este correo electrónico ya está en uso."
            msg.contains("Invalid login credentials", ignoreCase = true) -> "Correo o contraseña incorrectos."
            msg.contains("email rate limit exceeded", ignoreCase = true) -> "Límite de correos superado. Por favor, espera unos minutos o desactiva la confirmación de correo en Supabase."
            msg.contains("Email not confirmed", ignoreCase = true) ||
            msg.contains("Email not verified", ignoreCase = true) ||
            msg.contains("Email confirmation required", ignoreCase = true) -> "Debes confirmar tu correo electrónico haciendo clic en el enlace enviado antes de iniciar sesión."
            else -> "Ocurrió un error inesperado: ${e.localizedMessage ?: e.message ?: "sin mensaje"}"
        }
    }

    /**
     * Clearing to null marks the event as handled, so a recomposing or resubscribing UI does not
     * navigate twice.
     */
    fun consumeEvent() {
        _events.value = null
    }
}
