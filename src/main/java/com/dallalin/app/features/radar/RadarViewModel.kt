/*
 * Drives one radar screen by binding the shared radar repository to the given profile, mirroring
 * each repository flow into a single RadarScreenState, and starting a Bluetooth or GPS scan on
 * creation. Each collector replaces the state with a copy that changes one field, so the screen
 * always observes one merged snapshot. Starting, stopping and cleanup all step aside when a
 * combined scan is active, leaving its scanners untouched.
 */
package com.dallalin.app.features.radar

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dallalin.app.core.di.AppModule
import com.dallalin.app.data.repository.PlanRepository
import com.dallalin.app.features.home.DetectedDevice
import com.dallalin.app.features.home.RadarRepository
import com.dallalin.app.features.home.ScanType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RadarViewModel(
    private val profileId: String,
    private val displayName: String,
    private val scanType: ScanType,
    context: Context
) : ViewModel() {

    private val TAG = "RadarViewModel"
    /**
     * The current user is set here, during property initialization, which runs before the init
     * block launches any collector or scan.
     */
    private val radarRepository: RadarRepository = AppModule.provideRadarRepository(context).also {
        it.setCurrentUser(profileId, displayName)
    }

    /**
     * Incognito is seeded from the flow's current value so the very first state is correct before
     * its collector runs.
     */
    private val _state = MutableStateFlow(RadarScreenState(
        isIncognito = radarRepository.isIncognito.value,
        scanType = scanType
    ))
    val state: StateFlow<RadarScreenState> = _state

    /**
     * Collectors are launched before startScan so the scan's devices, scanning flag and errors are
     * all observed.
     */
    init {
        collectIncognitoState()
        collectDevices()
        collectMyLocation()
        collectScanningState()
        collectErrors()
        loadMyPlan()
        startScan()
    }

    private fun loadMyPlan() {
        viewModelScope.launch {
            PlanRepository().getMyPlan().onSuccess { plan ->
                _state.value = _state.value.copy(planType = plan.planType)
            }
        }
    }

    private fun collectIncognitoState() {
        viewModelScope.launch {
            radarRepository.isIncognito.collect { isIncognito ->
                _state.value = _state.value.copy(isIncognito = isIncognito)
            }
        }
    }

    private fun collectDevices() {
        viewModelScope.launch {
            radarRepository.detectedDevices.collect { devices ->
                val deviceWithType = devices.map { it.copy(type = scanType) }
                _state.value = _state.value.copy(detectedDevices = deviceWithType)
            }
        }
    }

    private fun collectMyLocation() {
        viewModelScope.launch {
            radarRepository.myLocation.collect { location ->
                _state.value = _state.value.copy(myLocation = location)
            }
        }
    }

    private fun collectScanningState() {
        viewModelScope.launch {
            radarRepository.isScanning.collect { isScanning ->
                _state.value = _state.value.copy(isScanning = isScanning)
            }
        }
    }

    private fun collectErrors() {
        viewModelScope.launch {
            radarRepository.scanError.collect { error ->
                if (error != null) {
                    _state.value = _state.value.copy(errorMessage = error)
                    Log.e(TAG, "Error radar: $error")
                }
            }
        }
    }

    private fun startScan() {
        viewModelScope.launch {
            // Any earlier error message is dropped before a new scan attempt.
            _state.value = _state.value.copy(errorMessage = null)
            // A combined scan already running owns the scanners; don't start another one
            if (!radarRepository.isCombinedActive()) {
                when (scanType) {
                    ScanType.BLUETOOTH -> radarRepository.startBluetoothScan()
                    ScanType.GPS -> radarRepository.startGPSScan()
                }
            }
        }
    }

    fun selectDevice(device: DetectedDevice?) {
        _state.value = _state.value.copy(selectedDevice = device)
    }

    fun clearError() {
        radarRepository.clearError()
        _state.value = _state.value.copy(errorMessage = null)
    }

    fun stopScan() {
        if (!radarRepository.isCombinedActive()) {
            radarRepository.stopAllScanning()
        }
        // The flag is forced to false even when a combined scan keeps running; a later emission
        // from isScanning can overwrite it.
        _state.value = _state.value.copy(isScanning = false)
    }

    override fun onCleared() {
        super.onCleared()
        // Cleanup is skipped while a combined scan is active so that scan keeps its repository
        // state.
        if (!radarRepository.isCombinedActive()) {
            radarRepository.cleanup()
        }
    }
}
