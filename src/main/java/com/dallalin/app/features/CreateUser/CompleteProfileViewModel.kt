/*
 * Drives a profile-completion form whose fields, loading flag, success flag and error message all
 * live in one state flow. On creation it prefills the name and email from the signed-in user, and
 * later edits go through _state.update. completeProfile checks a snapshot of that state locally.
 * It then upserts one row keyed by user_id into the profiles table and reports the outcome through
 * the same state.
 */
package com.dallalin.app.features.CreateUser

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dallalin.app.core.supabase.SupabaseProvider
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CompleteProfileViewModel : ViewModel() {
    private val _state = MutableStateFlow(CreateUserState())
    val state: StateFlow<CreateUserState> = _state.asStateFlow()

    init {
        loadInitialData()
    }

    private fun loadInitialData() {
        viewModelScope.launch {
            try {
                val user = SupabaseProvider.client.auth.currentUserOrNull()
                if (user != null) {
                    // Metadata values are JSON elements whose toString keeps the quotes, so
                    // "\"abc\"" becomes abc. full_name wins over display_name, and if both are
                    // missing the name is empty.
                    val name = user.userMetadata?.get("full_name")?.toString()?.removeSurrounding("\"")
                        ?: user.userMetadata?.get("display_name")?.toString()?.removeSurrounding("\"") ?: ""
                    _state.update { it.copy(displayName = name, email = user.email ?: "") }
                }
            } catch (_: Exception) {}
        }
    }

    fun onDisplayNameChange(v: String) = _state.update { it.copy(displayName = v, error = null) }

    fun onHandleChange(v: String) {
        // Lowercases, then drops everything but letters and digits, so "Ab_C 1!" becomes "abc1";
        // this cleaned value is what the length check sees.
        val cleanHandle = v.lowercase().filter { it.isLetterOrDigit() }
        _state.update { it.copy(handle = cleanHandle, error = null) }
    }

    fun completeProfile(onSuccess: () -> Unit) {
        // The checks and the upsert both use this snapshot, so edits made while the request runs
        // are not sent.
        val currentState = _state.value
        if (currentState.handle.length < 3) {
            _state.update { it.copy(error = "El nombre de usuario debe tener al menos 3 caracteres") }
            return
        }
        if (currentState.displayName.isBlank()) {
            _state.update { it.copy(error = "El nombre completo es obligatorio") }
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }

            try {
                val user = SupabaseProvider.client.auth.currentUserOrNull() ?: throw Exception("No hay sesión activa")

                // Insertar o actualizar (upsert) el perfil
                SupabaseProvider.client.from("profiles").upsert(
                    buildJsonObject {
                        put("user_id", user.id)
                        put("display_name", currentState.displayName)
                        put("handle", currentState.handle)
                        put("email", currentState.email)
                        put("updated_at", "now()")
                    }
                ) {
                    // A row with the same user_id is updated instead of duplicated, so repeating
                    // the call is allowed.
                    onConflict = "user_id"
                }

                _state.update { it.copy(loading = false, success = true) }
                onSuccess()

            } catch (_: Exception) {
                // Probablemente el 'handle' ya existe (Unique constraint)
                _state.update { it.copy(loading = false, error = "El nombre de usuario ya existe o hubo un error de red.") }
            }
        }
    }
}
