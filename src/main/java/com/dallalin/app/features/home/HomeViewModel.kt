/*
 * Backs the home screen by mirroring the radar repository's incognito, device, scanning and error
 * flows into one HomeState, and by loading the signed-in user's profile and counters from
 * Supabase. It drives two flows. The combined radar needs location and Bluetooth permissions and
 * both radios on before it scans. Incognito picks one scan type and only navigates to the radar
 * screen. Permission dialogs and Bluetooth or GPS enable prompts are exposed as StateFlows. The UI
 * must answer them through onPermissionsResult, onBluetoothEnabled and onGPSEnabled, and
 * pendingIncognitoScanType decides which of the two flows each answer resumes.
 */
package com.dallalin.app.features.home

import android.Manifest
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dallalin.app.core.di.AppModule
import com.dallalin.app.core.di.AuthUseCases
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.repository.ChatRepository
import com.dallalin.app.data.repository.ConnectionRepository
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val useCases: AuthUseCases,
    context: Context
) : ViewModel() {
    private val TAG = "HomeViewModel"
    /**
     * Repository state such as isCombinedActive and the scan itself lives outside this view model,
     * so it is read back here rather than kept locally.
     */
    private val radarRepository = AppModule.provideRadarRepository(context)
    private val connectionRepository = ConnectionRepository()
    private val chatRepository = ChatRepository()
    /**
     * Seeding isIncognito from the repository's current value makes the first emitted state
     * correct before the collector started in init has run.
     */
    private val _state = MutableStateFlow(HomeState(isIncognito = radarRepository.isIncognito.value))
    val state: StateFlow<HomeState> = _state
    /**
     * These three flows are requests for the UI to launch system dialogs. Each stays set until the
     * matching callback resets it.
     */
    private val _permissionsToRequest = MutableStateFlow<List<String>>(emptyList())
    val permissionsToRequest: StateFlow<List<String>> = _permissionsToRequest
    private val _enableBluetoothRequest = MutableStateFlow(false)
    val enableBluetoothRequest: StateFlow<Boolean> = _enableBluetoothRequest
    private val _enableGPSRequest = MutableStateFlow(false)
    val enableGPSRequest: StateFlow<Boolean> = _enableGPSRequest
    /**
     * Only ever overwritten, never cleared, so after the first incognito selection it always holds
     * the most recent type.
     */
    private var lastIncognitoScanType: ScanType? = null

    init {
        // Restores Combined mode when the repository says a combined scan is already running and
        // incognito is off.
        if (!radarRepository.isIncognito.value && radarRepository.isCombinedActive()) {
            _state.value = _state.value.copy(radarMode = RadarMode.Combined)
        }
        viewModelScope.launch {
            // Turning incognito on forces radarMode to Inactive and keeps any info message.
            // Turning it off keeps the current mode and drops the message.
            radarRepository.isIncognito.collect { incognito ->
                _state.value = _state.value.copy(
                    isIncognito = incognito,
                    radarMode = if (incognito) RadarMode.Inactive else _state.value.radarMode,
                    incognitoInfoMessage = if (!incognito) null else _state.value.incognitoInfoMessage
                )
            }
        }
        viewModelScope.launch {
            radarRepository.detectedDevices.collect { devices ->
                _state.value = _state.value.copy(detectedDevices = devices)
            }
        }
        viewModelScope.launch {
            radarRepository.isScanning.collect { scanning ->
                _state.value = _state.value.copy(isScanning = scanning)
            }
        }
        viewModelScope.launch {
            radarRepository.scanError.collect { error ->
                if (error != null) {
                    // Null emissions are ignored, so a repository error stays in the state until
                    // clearError or another path resets scanError.
                    _state.value = _state.value.copy(scanError = error)
                }
            }
        }
    }

    /**
     * Filled by whichever flow found missing permissions, then handed to the UI by
     * confirmPermissionRequest.
     */
    private var missingPermissionsSaved = emptyList<String>()

    fun loadUser() {
        viewModelScope.launch {
            try {
                val previousIncognito = radarRepository.isIncognito.value
                val previousRadarMode = if (!previousIncognito && radarRepository.isCombinedActive()) {
                    RadarMode.Combined
                } else {
                    RadarMode.Inactive
                }
                // Replaces the whole state with a fresh HomeState that keeps only the
                // repository-derived radar mode, incognito flag, scanning state, found people and
                // scan error. Name, counters and rating are reloaded below.
                _state.value = HomeState(
                    radarMode = previousRadarMode,
                    isIncognito = previousIncognito,
                    detectedDevices = radarRepository.detectedDevices.value,
                    isScanning = radarRepository.isScanning.value,
                    scanError = radarRepository.scanError.value
                )

                val user = useCases.getCachedUser()
                val authId = user?.id
                val email = user?.email ?: "Usuario"

                // Without an auth id only the greeting is set; no profile lookup, scan or counters
                // run.
                if (authId.isNullOrEmpty()) {
                    _state.value = _state.value.copy(greetingName = email)
                    return@launch
                }

                // The synced value supersedes previousIncognito for every decision that follows.
                val isIncognito = radarRepository.syncIncognitoForUser(authId)
                
                // A failed lookup yields null, so every profile-derived value below falls back to
                // auth data.
                val profile = try {
                    SupabaseProvider.client.from("profiles")
                        .select {
                            filter {
                                eq("user_id", authId)
                            }
                            limit(1)
                        }
                        .decodeList<ProfileBasic>()
                        .firstOrNull()
                } catch (e: Exception) {
                    Log.e(TAG, "Error buscando perfil: ${e.message}")
                    null
                }

                val profileId = profile?.id ?: authId
                val profileName = profile?.displayName ?: email
                val avatarUrl = profile?.avatarUrl
                // A missing profile or a null isVisible counts as not visible.
                val isVisibleFromProfile = !isIncognito && profile?.isVisible == true
                val savedCombinedActive = if (isIncognito) {
                    false
                } else {
                    radarRepository.isCombinedActive()
                }

                // Either flag is enough to show Combined. For example, visible=true with
                // savedCombinedActive=false gives Combined; both false gives Inactive.
                var radarMode = if (!isVisibleFromProfile && !savedCombinedActive) {
                    RadarMode.Inactive
                } else {
                    RadarMode.Combined
                }

                _state.value = _state.value.copy(
                    greetingName = profileName,
                    greetingId = profileId,
                    avatarUrl = avatarUrl,
                    radarMode = radarMode,
                    isIncognito = isIncognito
                )

                // Registers the identity with the repository before the scan below starts and
                // before the counters, which run one after another in this coroutine.
                radarRepository.setCurrentUser(profileId, profileName)

                // An incognito user whose profile still says visible or sharing location is hidden
                // in the backend.
                if (isIncognito) {
                    if (profile?.isVisible == true || profile?.shareLocation == true) {
                        radarRepository.ensureHiddenInBackend(authId)
                    }
                } else {
                    if (isVisibleFromProfile) {
                        // Starts the scan only when it is not already marked active and both
                        // permission sets are held. Otherwise Combined is shown without a start
                        // call here.
                        if (!savedCombinedActive && radarRepository.hasLocationPermissions()) {
                            if (radarRepository.hasBluetoothPermissions()) {
                                radarRepository.setCombinedActive(true)
                                radarRepository.startCombinedScan()
                            }
                        }
                    }
                }

                
                // Connections are looked up by profile id, while messages and rating use the auth
                // id.
                loadConnectionsCount(profileId)
                loadMessagesCount(authId)
                loadAverageRating(authId)

            } catch (e: Exception) {
                Log.e(TAG, "Error en loadUser: ${e.message}")
            }
        }
    }

    /**
     * Failures are swallowed so a broken count does not stop the later loads; connectionsCount
     * keeps its previous value.
     */
    private suspend fun loadConnectionsCount(profileId: String) {
        try {
            val connections = connectionRepository.getMyConnections(profileId)
            _state.value = _state.value.copy(connectionsCount = connections.size)
        } catch (_: Exception) {}
    }

    private suspend fun loadMessagesCount(authId: String) {
        try {
            val conversations = chatRepository.getMyConversations(authId)
            _state.value = _state.value.copy(messagesCount = conversations.size)
        } catch (_: Exception) {}
    }

    private suspend fun loadAverageRating(authId: String) {
        try {
            val reviews = SupabaseProvider.client.from("resena")
                .select {
                    filter {
                        eq("id_usuario_valorado", authId)
                        eq("estado", "activo")
                    }
                }
                .decodeList<ResenaBasic>()
            // The empty case is handled because averaging an empty list gives NaN. For example,
            // ratings 4, 5 and 3 give 4.0f.
            val avg = if (reviews.isNotEmpty()) {
                reviews.map { it.calificacion }.average().toFloat()
            } else 0f
            _state.value = _state.value.copy(averageRating = avg)
        } catch (e: Exception) {
            Log.e(TAG, "Error cargando valoración: ${e.message}")
        }
    }

    /**
     * Repository shutdown runs before sign-out, and onDone only runs after both calls have
     * returned.
     */
    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            radarRepository.onLogout()
            useCases.signOut()
            onDone()
        }
    }

    /**
     * Holds the target until onNavigatedToRadar resets it to null. Setting the same value twice
     * would not re-emit from a StateFlow.
     */
    private val _navigateToRadar = MutableStateFlow<ScanType?>(null)
    val navigateToRadar: StateFlow<ScanType?> = _navigateToRadar

    fun toggleRadar() {
        if (_state.value.isIncognito) {
            onVisibilityBlockedByIncognito()
            return
        }
        // Combined means stop; any other mode starts the permission and hardware chain.
        if (_state.value.radarMode is RadarMode.Combined) {
            stopScanning()
        } else {
            checkPermissionsAndStartCombined()
        }
    }

    fun onVisibilityBlockedByIncognito() {
        _state.value = _state.value.copy(
            radarMode = RadarMode.Inactive,
            incognitoInfoMessage = "Modo Incógnito activo. Desactívalo en Ajustes para ponerte visible."
        )
    }

    fun clearIncognitoInfoMessage() {
        _state.value = _state.value.copy(incognitoInfoMessage = null)
    }

    /**
     * In incognito the per-type flow runs. Otherwise selection only navigates while the combined
     * radar is on and is ignored when it is off.
     */
    fun onBluetoothSelected() {
        if (_state.value.isIncognito) {
            startIncognitoSelection(ScanType.BLUETOOTH)
            return
        }
        if (_state.value.radarMode !is RadarMode.Combined) return
        _navigateToRadar.value = ScanType.BLUETOOTH
    }

    fun onGPSSelected() {
        if (_state.value.isIncognito) {
            startIncognitoSelection(ScanType.GPS)
            return
        }
        if (_state.value.radarMode !is RadarMode.Combined) return
        _navigateToRadar.value = ScanType.GPS
    }

    private var pendingIncognitoScanType: ScanType? = null

    /**
     * Both fields record the type. The pending one routes later callbacks; the last one survives
     * for retryErrorAction.
     */
    private fun startIncognitoSelection(type: ScanType) {
        pendingIncognitoScanType = type
        lastIncognitoScanType = type
        _state.value = _state.value.copy(
            scanError = null,
            incognitoInfoMessage = null
        )

        // 1. Verificar todos los permisos para este tipo antes de hacer nada.
        val missing = mutableListOf<String>()
        // Location is required for both types, including Bluetooth.
        if (!radarRepository.hasLocationPermissions()) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION)
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // Incognito Bluetooth omits the advertise permission. From Android S it needs SCAN and
        // CONNECT, and below that the legacy BLUETOOTH and BLUETOOTH_ADMIN.
        if (type == ScanType.BLUETOOTH && !radarRepository.hasBluetoothPermissions(includeAdvertise = false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                missing.add(Manifest.permission.BLUETOOTH_SCAN)
                missing.add(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                missing.add(Manifest.permission.BLUETOOTH)
                missing.add(Manifest.permission.BLUETOOTH_ADMIN)
            }
        }

        // Shows the disclaimer first. The actual request only happens after
        // confirmPermissionRequest.
        if (missing.isNotEmpty()) {
            missingPermissionsSaved = missing
            _state.value = _state.value.copy(showPermissionDesclaimer = true)
            // pendingIncognitoScanType ya está seteado; onPermissionsResult lo lee
            return
        }

        // 2. Permisos OK → verificar estado del hardware específico.
        proceedIncognitoHardwareCheck(type)
    }

    /**
     * Verifica hardware (BT/GPS) y navega. Llamado después de confirmar permisos.
     */
    private fun proceedIncognitoHardwareCheck(type: ScanType) {
        // The off branches leave pendingIncognitoScanType set, so the enable callbacks resume this
        // incognito flow.
        when (type) {
            ScanType.BLUETOOTH -> {
                // BT apagado → solicitar y reintentar via onBluetoothEnabled.
                if (!radarRepository.isBluetoothEnabled()) {
                    requestBluetoothEnable()
                } else {
                    navigateInIncognito(ScanType.BLUETOOTH)
                }
            }
            ScanType.GPS -> {
                // GPS apagado → solicitar y reintentar via onGPSEnabled.
                if (!radarRepository.isGPSEnabled()) {
                    requestGPSEnable()
                } else {
                    navigateInIncognito(ScanType.GPS)
                }
            }
        }
    }

    private fun navigateInIncognito(type: ScanType) {
        // Cleared before navigating, so a later enable callback falls through to the combined
        // path.
        pendingIncognitoScanType = null
        viewModelScope.launch {
            // Usar datos ya cargados si están disponibles.
            if (_state.value.greetingId.isNotBlank()) {
                _navigateToRadar.value = type
                return@launch
            }
            val authId = useCases.getCachedUser()?.id
            if (authId.isNullOrBlank()) {
                _navigateToRadar.value = type
                return@launch
            }
            // Lookup errors become null and the ids fall back to the auth id and current greeting
            // name.
            val profile = runCatching {
                SupabaseProvider.client.from("profiles")
                    .select {
                        filter {
                            eq("user_id", authId)
                        }
                        limit(1)
                    }
                    .decodeList<ProfileBasic>()
                    .firstOrNull()
            }.getOrNull()
            val profileId = profile?.id ?: authId
            val profileName = profile?.displayName ?: _state.value.greetingName
            _state.value = _state.value.copy(
                greetingId = profileId,
                greetingName = profileName
            )
            // The repository learns the identity before the navigation target is published.
            radarRepository.setCurrentUser(profileId, profileName)
            _navigateToRadar.value = type
        }
    }

    fun confirmPermissionRequest() {
        _state.value = _state.value.copy(showPermissionDesclaimer = false)
        // Publishing the saved list is what makes the UI launch the system permission request.
        _permissionsToRequest.value = missingPermissionsSaved
    }

    /**
     * Clears the incognito routing and shows Inactive; the repository's isCombinedActive is left
     * as it was.
     */
    fun cancelPermissionRequest() {
        pendingIncognitoScanType = null
        _state.value = _state.value.copy(
            radarMode = RadarMode.Inactive,
            showPermissionDesclaimer = false
        )
    }

    /**
     * Steps run in a fixed order: permissions, then Bluetooth on, then GPS on, then scan. Each
     * enable callback picks the chain up at the next step.
     */
    fun checkPermissionsAndStartCombined() {
        if (_state.value.isIncognito) {
            onVisibilityBlockedByIncognito()
            return
        }
        pendingIncognitoScanType = null
        val missing = mutableListOf<String>()
        if (!radarRepository.hasLocationPermissions()) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION)
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // En el flujo combinado también se exige ADVERTISE.
        if (!radarRepository.hasBluetoothPermissions(includeAdvertise = true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                missing.add(Manifest.permission.BLUETOOTH_SCAN)
                missing.add(Manifest.permission.BLUETOOTH_CONNECT)
                missing.add(Manifest.permission.BLUETOOTH_ADVERTISE)
            } else {
                missing.add(Manifest.permission.BLUETOOTH)
                missing.add(Manifest.permission.BLUETOOTH_ADMIN)
            }
        }

        if (missing.isNotEmpty()) {
            missingPermissionsSaved = missing
            _state.value = _state.value.copy(showPermissionDesclaimer = true)
        } else {
            if (!radarRepository.isBluetoothEnabled()) {
                requestBluetoothEnable()
            } else if (!radarRepository.isGPSEnabled()) {
                requestGPSEnable()
            } else {
                startCombinedScan()
            }
        }
    }

    /**
     * Recibe los resultados de la solicitud de permisos.
     * Si hay pendingIncognitoScanType verifica solo los del tipo seleccionado;
     * si es null (radar combinado) verifica todos los permisos concedidos.
     */
    fun onPermissionsResult(granted: Map<String, Boolean>) {
        // Reset first so the UI does not launch the same request again.
        _permissionsToRequest.value = emptyList()

        val incognitoType = pendingIncognitoScanType
        if (incognitoType != null) {
            // Flujo incógnito: comprobar los permisos del tipo seleccionado.
            val allGranted = when (incognitoType) {
                ScanType.BLUETOOTH -> radarRepository.hasBluetoothPermissions(includeAdvertise = false) &&
                    radarRepository.hasLocationPermissions()
                ScanType.GPS -> radarRepository.hasLocationPermissions()
            }
            if (!allGranted) {
                pendingIncognitoScanType = null
                _state.value = _state.value.copy(
                    scanError = if (incognitoType == ScanType.GPS)
                        "Se requiere permiso de ubicación para el radar GPS"
                    else
                        "Se requieren permisos de Bluetooth para el radar Bluetooth"
                )
                return
            }
            // Permisos OK → verificar hardware.
            proceedIncognitoHardwareCheck(incognitoType)
            return
        }

        // Flujo radar combinado: verificar todos los permisos.
        val allGranted = granted.values.all { it }
        if (!allGranted) {
            _state.value = _state.value.copy(
                scanError = "Se requieren todos los permisos para usar el radar",
                radarMode = RadarMode.Inactive
            )
            // Clearing the flag also lets onCleared release repository resources.
            radarRepository.setCombinedActive(false)
            return
        }

        if (!radarRepository.isBluetoothEnabled()) {
            requestBluetoothEnable()
        } else if (!radarRepository.isGPSEnabled()) {
            requestGPSEnable()
        } else {
            startCombinedScan()
        }
    }

    private fun requestBluetoothEnable() {
        _enableBluetoothRequest.value = true
    }

    private fun requestGPSEnable() {
        _enableGPSRequest.value = true
    }

    /**
     * Resets the request flag before routing. A non-null pending type means the incognito flow;
     * otherwise the combined chain continues with the GPS check.
     */
    fun onBluetoothEnabled(enabled: Boolean) {
        _enableBluetoothRequest.value = false
        val incognitoType = pendingIncognitoScanType
        if (incognitoType != null) {
            if (enabled) {
                navigateInIncognito(incognitoType)
            } else {
                pendingIncognitoScanType = null
                _state.value = _state.value.copy(scanError = "Bluetooth es requerido para el radar Bluetooth")
            }
            return
        }
        if (enabled) {
            if (!radarRepository.isGPSEnabled()) {
                requestGPSEnable()
            } else {
                startCombinedScan()
            }
        } else {
            _state.value = _state.value.copy(
                scanError = "Bluetooth es requerido para el radar",
                radarMode = RadarMode.Inactive
            )
            radarRepository.setCombinedActive(false)
        }
    }

    /**
     * In the combined path GPS is the last step, so enabling it starts the scan without
     * re-checking Bluetooth.
     */
    fun onGPSEnabled(enabled: Boolean) {
        _enableGPSRequest.value = false
        val incognitoType = pendingIncognitoScanType
        if (incognitoType != null) {
            if (enabled) {
                navigateInIncognito(incognitoType)
            } else {
                pendingIncognitoScanType = null
                _state.value = _state.value.copy(scanError = "GPS es requerido para el radar GPS")
            }
            return
        }
        if (enabled) {
            startCombinedScan()
        } else {
            _state.value = _state.value.copy(
                scanError = "GPS es requerido para el radar",
                radarMode = RadarMode.Inactive
            )
            radarRepository.setCombinedActive(false)
        }
    }

    private fun startCombinedScan() {
        // Re-checked because this is reached from asynchronous dialog callbacks, and incognito may
        // have turned on in between.
        if (_state.value.isIncognito) {
            onVisibilityBlockedByIncognito()
            return
        }
        viewModelScope.launch {
            // The state update and repository start run inside a coroutine, so they happen after
            // the caller returns.
            _state.value = _state.value.copy(radarMode = RadarMode.Combined, scanError = null)
            radarRepository.setCombinedActive(true)
            radarRepository.startCombinedScan()
        }
    }

    fun onNavigatedToRadar() {
        _navigateToRadar.value = null
    }

    /**
     * Clears the flag before stopping, so onCleared will also clean up the repository.
     */
    fun stopScanning() {
        radarRepository.setCombinedActive(false)
        radarRepository.stopAllScanning()
        _state.value = _state.value.copy(
            radarMode = RadarMode.Inactive
        )
    }

    /**
     * The error is cleared before retrying. In incognito the text check for "Bluetooth" is used
     * only when no type was ever selected; otherwise the last type wins.
     */
    fun retryErrorAction(errorMessage: String) {
        clearError()
        if (_state.value.isIncognito) {
            // pendingIncognitoScanType puede ser null tras un error; usar el último tipo conocido.
            val type = lastIncognitoScanType
                ?: if (errorMessage.contains("Bluetooth", ignoreCase = true)) ScanType.BLUETOOTH
                else ScanType.GPS
            startIncognitoSelection(type)
        } else {
            checkPermissionsAndStartCombined()
        }
    }

    fun clearError() {
        _state.value = _state.value.copy(scanError = null)
        // Clears the repository's error as well as the local copy.
        radarRepository.clearError()
    }

    override fun onCleared() {
        super.onCleared()
        // An active combined scan is left running past this view model's lifetime; cleanup only
        // happens when it is off.
        if (!radarRepository.isCombinedActive()) {
            radarRepository.cleanup()
        }
    }
}
