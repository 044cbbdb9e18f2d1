/*
 * Coordinates nearby-user discovery by running a location scan and a Bluetooth scan side by side
 * and merging their results into one observable device list. Each start method resets the shared
 * result state, starts both services with callbacks that feed combineDevices, and records
 * lastScanType and userWantsScan. A Bluetooth state broadcast uses those two values to stop or
 * restart the right scan. Incognito state is read from the store at construction and pushed to the
 * radar service in init, and it blocks combined discovery. stopAllScanning is the common teardown
 * for logout, incognito changes and cleanup, and it unregisters the receiver that any start method
 * registered.
 */
package com.dallalin.app.features.home

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import com.dallalin.app.core.session.IncognitoStore
import com.dallalin.app.core.session.SharedPrefsIncognitoStore
import com.dallalin.app.core.supabase.SupabaseManager
import com.dallalin.app.features.home.services.BluetoothScanService
import com.dallalin.app.features.home.services.LocationScanService
import com.dallalin.app.features.home.services.SupabaseRadarService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * When no store is passed, incognitoStore is a SharedPrefsIncognitoStore built from the same
 * context.
 */
class RadarRepository(
    private val context: Context,
    private val incognitoStore: IncognitoStore = SharedPrefsIncognitoStore(context)
) {
    
    // Servicios especializados
    private val supabaseRadarService = SupabaseRadarService(SupabaseManager.client)
    /**
     * Both scanners share the one supabaseRadarService, so incognito mode and the current user set
     * on it apply to both.
     */
    private val bluetoothService = BluetoothScanService(context, supabaseRadarService)
    private val locationService = LocationScanService(context, supabaseRadarService)
    
    // Scope para lanzar corrutinas
    private val scope = CoroutineScope(Dispatchers.Main)
    
    // Estados observables
    private val _isIncognito = MutableStateFlow(incognitoStore.isIncognito(incognitoStore.getActiveUserId()))
    /**
     * The initial value is the store's flag for its active user, read once at construction; after
     * that, only syncIncognitoForUser, setIncognitoEnabled and onLogout change it.
     */
    val isIncognito: StateFlow<Boolean> = _isIncognito
    
    /**
     * Holds the merged BLE and location results with duplicate userIds removed; every start and
     * every stop clears it.
     */
    private val _detectedDevices = MutableStateFlow<List<DetectedDevice>>(emptyList())
    val detectedDevices: StateFlow<List<DetectedDevice>> = _detectedDevices
    
    private val _myLocation = MutableStateFlow<Location?>(null)
    val myLocation: StateFlow<Location?> = _myLocation
    
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning
    
    private val _scanError = MutableStateFlow<String?>(null)
    val scanError: StateFlow<String?> = _scanError
    
    /**
     * Null means a combined scan or no scan yet; handleBluetoothStateChange uses it to decide
     * whether losing Bluetooth ends the whole scan.
     */
    private var lastScanType: ScanType? = null
    private var isCombinedActive = false

    /**
     * The last batch from each source is kept, so a callback from one source can be merged at once
     * with the other source's latest result.
     */
    private var lastGpsDevices: List<DetectedDevice> = emptyList()
    private var lastBleDevices: List<DetectedDevice> = emptyList()
    /**
     * Set by every start call and cleared only by stopAllScanning; a STATE_ON broadcast restarts
     * scanning only while this is true.
     */
    private var userWantsScan = false
    
    private var isReceiverRegistered = false
    /**
     * The receiver is kept in a field because unregisterReceiver needs the same instance that was
     * registered.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // With ERROR as the default, a missing extra matches neither branch below and is
                // ignored.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                handleBluetoothStateChange(state)
            }
        }
    }

    /**
     * Only STATE_OFF and STATE_ON do anything; the turning-on and turning-off states fall through
     * the when.
     */
    private fun handleBluetoothStateChange(state: Int) {
        when (state) {
            BluetoothAdapter.STATE_OFF -> {
                if (_isScanning.value) {
                    userWantsScan = true
                    // In Bluetooth mode, losing the adapter stops both services, clears all
                    // results and the own location, and shows the same error that
                    // startBluetoothScan shows.
                    if (lastScanType == ScanType.BLUETOOTH) {
                        bluetoothService.stopScanning()
                        locationService.stopScanning()
                        _isScanning.value = false
                        _detectedDevices.value = emptyList()
                        _myLocation.value = null
                        lastGpsDevices = emptyList()
                        lastBleDevices = emptyList()
                        _scanError.value = "El Bluetooth está desactivado. Actívalo para continuar escaneando usuarios cercanos."
                    } else {
                        // In GPS or combined mode only BLE stops, and the list is rebuilt from
                        // lastGpsDevices. For example, BLE [A, B] and GPS [B, C] become [B, C].
                        bluetoothService.stopScanning(deactivate = false)
                        lastBleDevices = emptyList()
                        combineDevices()
                    }
                }
            }
            BluetoothAdapter.STATE_ON -> {
                // STATE_OFF leaves userWantsScan true and the receiver registered, so turning
                // Bluetooth back on restarts the scan; launch is needed because the start methods
                // suspend.
                if (userWantsScan) {
                    _scanError.value = null
                    scope.launch {
                        // isCombinedActive is checked first because a combined scan sets
                        // lastScanType to null; if neither is set, nothing restarts.
                        if (isCombinedActive) {
                            startCombinedScan()
                        } else {
                            when (lastScanType) {
                                ScanType.BLUETOOTH -> startBluetoothScan()
                                ScanType.GPS -> startGPSScan()
                                else -> {}
                            }
                        }
                    }
                }
            }
        }
    }

    private fun registerBluetoothReceiver() {
        // The flag stops the same receiver from being registered again when start methods are
        // called more than once.
        if (!isReceiverRegistered) {
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            context.registerReceiver(bluetoothStateReceiver, filter)
            isReceiverRegistered = true
        }
    }

    private fun unregisterBluetoothReceiver() {
        if (isReceiverRegistered) {
            // The flag is reset even when unregistering throws, so the next start registers the
            // receiver again.
            try {
                context.unregisterReceiver(bluetoothStateReceiver)
            } catch (e: Exception) {
                // Receptor ya no registrado o hubo un error
            }
            isReceiverRegistered = false
        }
    }

    private fun combineDevices(
        gpsDevices: List<DetectedDevice>? = null,
        bleDevices: List<DetectedDevice>? = null
    ) {
        // A null argument keeps the previous batch for that source, so each callback replaces only
        // its own half.
        if (gpsDevices != null) lastGpsDevices = gpsDevices
        if (bleDevices != null) lastBleDevices = bleDevices
        
        // BLE entries come first, so distinctBy keeps the BLE entry when both sources report the
        // same userId. For example, BLE [u1] and GPS [u1, u2] give [u1 from BLE, u2].
        val combined = (lastBleDevices + lastGpsDevices).distinctBy { it.userId }
        _detectedDevices.value = combined
    }

    init {
        // init runs after the property initializers above, so _isIncognito already holds the
        // stored value here.
        supabaseRadarService.isIncognitoMode = _isIncognito.value
    }
    
    // Estado de disponibilidad de Bluetooth/GPS
    fun isBluetoothEnabled(): Boolean = bluetoothService.isBluetoothEnabled()
    fun isGPSEnabled(): Boolean = locationService.isGPSEnabled()
    
    // Estado de permisos
    fun hasBluetoothPermissions(includeAdvertise: Boolean = !_isIncognito.value): Boolean =
        bluetoothService.hasRequiredPermissions(includeAdvertise)
    fun hasLocationPermissions(): Boolean = locationService.hasRequiredPermissions()

    fun setCurrentUser(profileId: String, displayName: String) {
        supabaseRadarService.setCurrentUser(profileId, displayName)
    }

    /**
     * A blank id changes nothing and returns the current flag. Otherwise the user becomes active,
     * their stored flag is loaded and pushed to the service, and turning incognito on clears the
     * combined flag without stopping a running scan.
     */
    fun syncIncognitoForUser(userId: String): Boolean {
        if (userId.isBlank()) return _isIncognito.value

        incognitoStore.setActiveUserId(userId)
        val localPreference = incognitoStore.isIncognito(userId)
        _isIncognito.value = localPreference
        supabaseRadarService.isIncognitoMode = localPreference

        if (localPreference) {
            isCombinedActive = false
        }

        return localPreference
    }

    /**
     * A blank userId skips persisting but still updates the in-memory flag and the service. Every
     * call, on or off, clears the combined flag and stops scanning; turning it on also marks the
     * user hidden in the backend.
     */
    suspend fun setIncognitoEnabled(userId: String, enabled: Boolean) {
        if (userId.isNotBlank()) {
            incognitoStore.setIncognito(userId, enabled)
        }

        _isIncognito.value = enabled
        supabaseRadarService.isIncognitoMode = enabled

        isCombinedActive = false
        stopAllScanning()

        if (enabled) {
            ensureHiddenInBackend(userId)
        }
    }

    /**
     * Uses the id-based call when an id is given, otherwise the service's no-argument variant.
     */
    suspend fun ensureHiddenInBackend(userId: String) {
        if (userId.isNotBlank()) {
            supabaseRadarService.setHiddenVisibilityByUserId(userId)
        } else {
            supabaseRadarService.setHiddenVisibility()
        }
    }


    /**
     * Stored as false while incognito; the getter below also masks the flag with incognito, so a
     * value set before incognito was turned on reads false.
     */
    fun setCombinedActive(active: Boolean) {
        // En modo incógnito no se permite el descubrimiento de usuarios cercanos
        isCombinedActive = if (_isIncognito.value) false else active
    }

    fun isCombinedActive(): Boolean = isCombinedActive && !_isIncognito.value

    /**
     * Scanning stops before the active user is cleared, and the flag ends false so the next user
     * does not inherit incognito.
     */
    fun onLogout() {
        isCombinedActive = false
        // Detiene cualquier escaneo en curso
        stopAllScanning()
        // Evitar que incógnito persista para el próximo usuario
        incognitoStore.clearActiveUser()
        _isIncognito.value = false
        supabaseRadarService.isIncognitoMode = false
    }
    
    /**
     * Inicia el escaneo por Bluetooth
     */
    suspend fun startBluetoothScan() {
        // The mode, intent and receiver are set before the enabled check, so when Bluetooth is off
        // this returns with an error and a later STATE_ON starts the scan.
        lastScanType = ScanType.BLUETOOTH
        userWantsScan = true
        registerBluetoothReceiver()
        
        if (!isBluetoothEnabled()) {
            _isScanning.value = false
            _scanError.value = "El Bluetooth está desactivado. Actívalo para continuar escaneando usuarios cercanos."
            return
        }

        // Both services run in every mode, and the mode only decides the labels: here the location
        // results are copied with scanType BLUETOOTH so the merged list shows one type.
        try {
            _isScanning.value = true
            _scanError.value = null
            _detectedDevices.value = emptyList()
            lastGpsDevices = emptyList()
            lastBleDevices = emptyList()
            
            // Iniciar escaneo por GPS usando servicio especializado
            locationService.startScanning(
                type = ScanType.BLUETOOTH,
                onLocationUpdate = { location ->
                    _myLocation.value = location
                },
                onDevicesUpdate = { gpsDevices ->
                    val mappedGpsDevices = gpsDevices.map { it.copy(type = ScanType.BLUETOOTH) }
                    combineDevices(gpsDevices = mappedGpsDevices)
                }
            )
            
            // Iniciar escaneo por Bluetooth usando servicio especializado
            bluetoothService.startScanning { bleDevices ->
                combineDevices(bleDevices = bleDevices)
            }
            
        } catch (e: Exception) {
            // The message includes the exception's message, and _isScanning ends false.
            _scanError.value = "Error al iniciar Bluetooth: ${e.message}"
            _isScanning.value = false
        }
    }
    
    /**
     * Inicia el escaneo por GPS
     */
    suspend fun startGPSScan() {
        // Unlike Bluetooth mode, this mode does not check the adapter first; the receiver is still
        // registered so that Bluetooth going off later drops only the BLE results.
        lastScanType = ScanType.GPS
        userWantsScan = true
        registerBluetoothReceiver()


        try {
            _isScanning.value = true
            _scanError.value = null
            _detectedDevices.value = emptyList()
            lastGpsDevices = emptyList()
            lastBleDevices = emptyList()
            
            // Iniciar escaneo por GPS usando servicio especializado
            locationService.startScanning(
                type = ScanType.GPS,
                onLocationUpdate = { location ->
                    _myLocation.value = location
                },
                onDevicesUpdate = { gpsDevices ->
                    combineDevices(gpsDevices = gpsDevices)
                }
            )
            
            // Iniciar escaneo por Bluetooth usando servicio especializado
            bluetoothService.startScanning { bleDevices ->
                val mappedBleDevices = bleDevices.map { it.copy(type = ScanType.GPS) }
                // BLE results are copied with scanType GPS so the merged list shows one type in
                // this mode.
                combineDevices(bleDevices = mappedBleDevices)
            }
            
        } catch (e: Exception) {
            _scanError.value = "Error al iniciar GPS: ${e.message}"
            _isScanning.value = false
        }
    }
    
    /**
     * Inicia el escaneo combinado (Bluetooth + GPS)
     */
    suspend fun startCombinedScan() {
        // En modo incógnito el descubrimiento de usuarios no está disponible
        if (_isIncognito.value) return
        // Incognito returns before any state changes. A null lastScanType makes Bluetooth-off keep
        // the location results, and a restart on STATE_ON depends on isCombinedActive.
        lastScanType = null
        userWantsScan = true
        registerBluetoothReceiver()
        
        try {
            _isScanning.value = true
            _scanError.value = null
            _detectedDevices.value = emptyList()
            lastGpsDevices = emptyList()
            lastBleDevices = emptyList()
            
            // Iniciar escaneo por GPS usando servicio especializado
            locationService.startScanning(
                type = ScanType.GPS,
                onLocationUpdate = { location ->
                    _myLocation.value = location
                },
                onDevicesUpdate = { gpsDevices ->
                    combineDevices(gpsDevices = gpsDevices)
                }
            )
            
            // Iniciar escaneo por Bluetooth usando servicio especializado
            bluetoothService.startScanning { bleDevices ->
                combineDevices(bleDevices = bleDevices)
            }
            
        } catch (e: Exception) {
            _scanError.value = "Error al iniciar radar combinado: ${e.message}"
            _isScanning.value = false
        }
    }
    
    /**
     * Detiene todos los escaneos activos
     */
    fun stopAllScanning() {
        // userWantsScan is cleared and the receiver unregistered before the services stop, so no
        // later Bluetooth broadcast restarts a scan.
        userWantsScan = false
        unregisterBluetoothReceiver()
        bluetoothService.stopScanning()
        locationService.stopScanning()
        
        _isScanning.value = false
        _detectedDevices.value = emptyList()
        _myLocation.value = null
        lastGpsDevices = emptyList()
        lastBleDevices = emptyList()
    }
    
    /**
     * Limpia el estado de error
     */
    fun clearError() {
        // Only the message is cleared; the scanning state and results stay as they are.
        _scanError.value = null
    }
    
    /**
     * Limpia recursos y detiene escaneos
     */
    fun cleanup() {
        // Same as stopAllScanning; isCombinedActive and lastScanType are left as they are.
        stopAllScanning()
    }
}
