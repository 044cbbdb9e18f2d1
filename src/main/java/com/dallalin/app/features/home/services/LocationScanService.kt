/*
 * Tracks the device's position with the fused location provider. Each fix publishes the user's
 * location through SupabaseRadarService and fetches nearby GPS users, and both the fix and the
 * device list go to callbacks given to startScanning. startScanning checks permissions, provider
 * state and the isScanning flag, stores the callbacks and registers locationCallback on the main
 * looper. It then, on an IO coroutine, sets visibility, seeds results from the last known location
 * and starts a 15-second heartbeat loop. stopScanning unregisters updates, clears isScanning and
 * the callbacks, and cancels the scope, which ends the start coroutine, the heartbeat loop and any
 * pending fetch.
 */
package com.dallalin.app.features.home.services

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.dallalin.app.features.home.DetectedDevice
import com.dallalin.app.features.home.ScanType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
class LocationScanService(
    private val context: Context, // Keep context to check permissions/GPS state
    private val supabaseRadarService: SupabaseRadarService
) {
    private val TAG = "LocationScan"
    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    
    /**
     * Guards against registering the callback twice and serves as the heartbeat loop's condition.
     */
    private var isScanning = false
    private var scanType: ScanType = ScanType.GPS
    
    /**
     * Both callbacks stay null until startScanning stores them, so any result arriving earlier is
     * dropped by the safe calls.
     */
    private var onDevicesDetected: ((List<DetectedDevice>) -> Unit)? = null
    private var onLocationUpdate: ((Location) -> Unit)? = null
    
    /**
     * Service calls run on this IO scope so the main-looper location callback and Task listeners
     * never wait on network work. Each scan gets a new scope, and stopScanning cancels it.
     */
    private var scope = CoroutineScope(Dispatchers.IO)

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result batch without a last location is ignored entirely.
            val location = result.lastLocation ?: return
            Log.d(TAG, "FusedLocation update: ${location.latitude}, ${location.longitude}")
            onLocationUpdate?.invoke(location)
            
            // Publish own location (unless incognito) and get nearby users
            scope.launch {
                // In incognito mode the own position is not published, but nearby users are still
                // fetched and delivered.
                if (!supabaseRadarService.isIncognitoMode) {
                    supabaseRadarService.updateMyLocation(location.latitude, location.longitude)
                }
                supabaseRadarService.fetchNearbyGPSUsers(location.latitude, location.longitude) { devices ->
                    Log.d(TAG, "Dispositivos actualizados para $scanType (por movimiento): ${devices.size}")
                    onDevicesDetected?.invoke(devices)
                }
            }
        }
    }

    fun isGPSEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
        // Either the GPS or the network provider being on counts as enabled; a null
        // LocationManager yields false.
        return locationManager?.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) == true || 
               locationManager?.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) == true
    }

    fun hasRequiredPermissions(): Boolean {
        // Coarse permission alone is enough to pass this check.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
               ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    fun startScanning(
        type: ScanType,
        onLocationUpdate: (Location) -> Unit,
        onDevicesUpdate: (List<DetectedDevice>) -> Unit
    ) {
        // Each failed precondition only logs and returns, so the caller's callbacks are never
        // invoked.
        if (!hasRequiredPermissions()) {
            Log.e(TAG, "Permisos insuficientes")
            return
        }

        if (!isGPSEnabled()) {
            Log.e(TAG, "GPS desactivado")
            return
        }

        if (isScanning) {
            Log.w(TAG, "Ya escaneando")
            return
        }

        this.scanType = type
        this.onLocationUpdate = onLocationUpdate
        this.onDevicesDetected = onDevicesUpdate

        try {
            // Asks for high-accuracy fixes about every 5000 ms, allows them as often as every 3000
            // ms, and skips updates when the device moved under 2 m; the heartbeat refresh covers
            // a stationary user.
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
                .apply {
                    setMinUpdateIntervalMillis(3000)
                    setMinUpdateDistanceMeters(2f)
                }
                .build()

            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )

            // Set only after the request call returns normally; if it throws, the catch logs and
            // the flag stays false, so startScanning can be retried.
            isScanning = true
            Log.d(TAG, "Iniciando escaneo GPS ($type)")
            
            // Incognito hides visibility; otherwise a scan session is created only for GPS, while
            // location sharing is enabled for any type. Bootstrapping runs before the heartbeat so
            // results appear without waiting for the first fresh fix.
            scope = CoroutineScope(Dispatchers.IO)
            scope.launch {
                if (supabaseRadarService.isIncognitoMode) {
                    supabaseRadarService.setHiddenVisibility()
                } else {
                    if (type == ScanType.GPS) {
                        supabaseRadarService.createScanSession(ScanType.GPS)
                    }
                    supabaseRadarService.enableLocationSharing()
                }
                // The service calls above log a cancellation as an error, so a scan stopped
                // meanwhile ends here.
                ensureActive()

                bootstrapFromLastKnownLocation()
                startHeartbeat()
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
        }
    }

    fun stopScanning() {
        if (isScanning) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
        scope.cancel()
        onLocationUpdate = null
        onDevicesDetected = null
        // Runs even when no scan was active, because scanType defaults to GPS and keeps its last
        // value after stopping.
        if (scanType == ScanType.GPS) {
            supabaseRadarService.deactivate()
        }
        isScanning = false
        Log.d(TAG, "Escaneo GPS detenido")
    }

    private suspend fun bootstrapFromLastKnownLocation() {
        if (!hasRequiredPermissions()) return
        try {
            // lastLocation is a Task whose listener fires later, so this function returns before
            // the fix arrives; the catch covers only an exception thrown while making the request.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    onLocationUpdate?.invoke(location)
                    scope.launch {
                        if (!supabaseRadarService.isIncognitoMode) {
                            supabaseRadarService.updateMyLocation(location.latitude, location.longitude)
                        }
                        supabaseRadarService.fetchNearbyGPSUsers(location.latitude, location.longitude) { devices ->
                            onDevicesDetected?.invoke(devices)
                        }
                    }
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException bootstrap: ${e.message}")
        }
    }

    private fun startHeartbeat() {
        scope.launch {
            // stopScanning cancels the scope, which ends the loop within its 15-second delay.
            while (isScanning) {
                if (!supabaseRadarService.isIncognitoMode) {
                    supabaseRadarService.updateHeartbeat()
                }
                // Forzar refresco de personas cercanas con la última ubicación disponible
                refreshGPSNearby()
                kotlinx.coroutines.delay(15000)
            }
        }
    }

    private suspend fun refreshGPSNearby() {
        if (!hasRequiredPermissions()) return
        try {
            // Uses the cached last location only to fetch nearby users; it neither publishes that
            // position nor calls onLocationUpdate.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    scope.launch {
                        supabaseRadarService.fetchNearbyGPSUsers(location.latitude, location.longitude) { devices ->
                            Log.d(TAG, "Refresco dinámico GPS: ${devices.size} usuarios")
                            onDevicesDetected?.invoke(devices)
                        }
                    }
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Error en refresco GPS: ${e.message}")
        }
    }
}
