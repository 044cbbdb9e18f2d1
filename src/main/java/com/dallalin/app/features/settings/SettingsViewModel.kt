/*
 * Drives the settings screen by exposing SettingsState, which mirrors the radar repository's
 * incognito flow and tracks busy flags. Init syncs incognito for the cached user and collects
 * repository updates. setIncognito and logout run in viewModelScope, setting a busy flag around
 * their calls and clearing it afterwards.
 */
package com.dallalin.app.features.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dallalin.app.core.di.AppModule
import com.dallalin.app.core.di.AuthUseCases
import com.dallalin.app.features.home.RadarRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val useCases: AuthUseCases,
    context: Context
) : ViewModel() {

    private val radarRepository: RadarRepository = AppModule.provideRadarRepository(context)

    /**
     * Seeded from the repository's current value, so the first state already shows the right
     * toggle before the collector starts.
     */
    private val _state = MutableStateFlow(
        SettingsState(
            isIncognito = radarRepository.isIncognito.value
        )
    )
    val state: StateFlow<SettingsState> = _state

    init {
        // Sincroniza el modo incógnito del usuario al abrir settings
        viewModelScope.launch {
            val cached = useCases.getCachedUser()
            val userId = cached?.id.orEmpty()
            // Sync runs only when a cached user id exists; otherwise no sync is attempted.
            if (userId.isNotBlank()) {
                radarRepository.syncIncognitoForUser(userId)
            }
        }

        viewModelScope.launch {
            radarRepository.isIncognito.collect { enabled ->
                _state.value = _state.value.copy(isIncognito = enabled)
            }
        }
    }

    fun setIncognito(enabled: Boolean) {
        viewModelScope.launch {
            val cached = useCases.getCachedUser()
            val userId = cached?.id.orEmpty()

            _state.value = _state.value.copy(isUpdatingIncognito = true)

            radarRepository.setIncognitoEnabled(userId = userId, enabled = enabled)
            // Also set here, not only through the collector, so the toggle reflects the request
            // once the repository call returns.
            _state.value = _state.value.copy(isIncognito = enabled, isUpdatingIncognito = false)
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoggingOut = true)
            // Repository cleanup runs before auth sign-out, and onDone fires only after both
            // return.
            radarRepository.onLogout()
            useCases.signOut()
            _state.value = _state.value.copy(isLoggingOut = false)
            onDone()
        }
    }
}
