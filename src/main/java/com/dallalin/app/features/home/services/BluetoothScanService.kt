package com.dallalin.app.features.home.services

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import com.dallalin.app.features.home.DetectedDevice
import com.dallalin.app.features.home.ScanType

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Servicio dual: advierte el ble_public_id (RB-XXXXXXXX) y escanea para recibir
 * el ble_public_id de otros usuarios cercanos.
 *
 * Solo reconoce dispositivos que anuncian un ble_public_id en el manufacturerData
 * de DallaLin.
 */
class BluetoothScanService(
    private val context: Context,
    private val supabaseRadarService: SupabaseRadarService
) {
    /**
     * MANUFACTURER_ID is the key under which startAdvertising writes the id and under which
     * processScanResult reads it back, so both sides of the exchange must use the same value.
     */
    companion object {
        private const val TAG = "BluetoothScan"
        // Usado como clave de id de fabricante en AdvertiseData/ScanRecord
        const val MANUFACTURER_ID = 0x5242  // "RB" en hex
        val RADAR_BIZZ_SERVICE_UUID: UUID = UUID.fromString("12345678-1234-1234-1234-123456789ABC")
    }

    // ---------------------------------------------------------------------------
    // Adaptador y scanner BLE
    // ---------------------------------------------------------------------------
    private val bluetoothManager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    /**
     * These getters query the manager on every access, so they follow the adapter's current state.
     * The Android scanner and advertiser are null while Bluetooth is off, which is why every call
     * site uses ?. or checks for null.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter

    private val bluetoothLeScanner: BluetoothLeScanner?
        get() = bluetoothAdapter?.bluetoothLeScanner

    private val bluetoothLeAdvertiser: BluetoothLeAdvertiser?
        get() = bluetoothAdapter?.bluetoothLeAdvertiser

    // ---------------------------------------------------------------------------
    // Estado interno
    // ---------------------------------------------------------------------------
    private var isScanning = false
    /**
     * Set once per startScanning after trim and uppercase, so it can be compared directly with the
     * uppercased ids decoded from scans. It stays empty in incognito mode when the service returns
     * no id, and advertising is not started in that case.
     */
    private var myBLEPublicId: String = ""  // RB-XXXXXXXX del usuario actual

    /**
     * Keyed by the normalized ble id found in the payload. Entries are added only after a
     * successful profile lookup and refreshed by later sightings. The cleanup loop prunes them,
     * and both startScanning and stopScanning clear them.
     */
    private val detectedDevicesMap = ConcurrentHashMap<String, DetectedDevice>()
    // Guarda el timestamp en que consultamos Supabase para cada ble_public_id,
    // evita llamadas redundantes antes de que cambie el estado.
    private val lastDbCheckMap = ConcurrentHashMap<String, Long>()
    /**
     * Every notification receives a fresh list copied from detectedDevicesMap and is posted on
     * Dispatchers.Main, so the listener never sees the live map.
     */
    private var onDevicesDetected: ((List<DetectedDevice>) -> Unit)? = null
    /**
     * Profile lookups, the start sequence and the cleanup loop run here on IO; UI notifications
     * hop to Main with a nested launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // ---------------------------------------------------------------------------
    // Callbacks BLE - Scan
    // ---------------------------------------------------------------------------
    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // With report delay 0, results arrive here one by one rather than in batches.
            processScanResult(result)
        }

        @SuppressLint("MissingPermission")
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // Each batched result goes through the same filtering, throttling and lookup path as a
            // single result.
            results.forEach { processScanResult(it) }
        }

        // Resetting the flag lets a later startScanning pass its "already scanning" guard, and
        // makes the cleanup loop exit on its next pass.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "BLE scan falló: $errorCode")
            isScanning = false
        }
    }

    // ---------------------------------------------------------------------------
    // Callbacks BLE - Advertise
    // ---------------------------------------------------------------------------
    private val advertiseCallback = object : AdvertiseCallback() {
        // Logs the id that was encoded into the advertise payload.
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            Log.d(TAG, "Advertising activo: $myBLEPublicId")
        }

        override fun onStartFailure(errorCode: Int) {
            Log.e(TAG, "Advertising falló: $errorCode")
        }
    }

    // ---------------------------------------------------------------------------
    // Verificación de capacidades
    // ---------------------------------------------------------------------------

    fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled == true

    /**
     * By default, advertise permission is required only outside incognito mode, because
     * advertising is started only then. Before API 31 (S), the legacy Bluetooth permissions plus
     * fine location are checked instead, and all listed permissions must be granted.
     */
    fun hasRequiredPermissions(includeAdvertise: Boolean = !supabaseRadarService.isIncognitoMode): Boolean {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            buildList {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
                if (includeAdvertise) add(Manifest.permission.BLUETOOTH_ADVERTISE)
            }
        } else {
            listOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Verifica BLUETOOTH_ADVERTISE exclusivamente.
     * En API < 31 devuelve true.
     */
    private fun hasAdvertisePermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.BLUETOOTH_ADVERTISE
                ) == PackageManager.PERMISSION_GRANTED

    // ---------------------------------------------------------------------------
    // Inicio de escaneo
    // ---------------------------------------------------------------------------
    @SuppressLint("MissingPermission")
    fun startScanning(onDevicesUpdate: (List<DetectedDevice>) -> Unit) {
        // The guards run in this order and each one returns silently after logging. No callback is
        // stored and no state changes unless all three pass.
        if (!hasRequiredPermissions()) { Log.e(TAG, "Permisos insuficientes"); return }
        if (!isBluetoothEnabled()) { Log.e(TAG, "Bluetooth desactivado"); return }
        if (isScanning) { Log.w(TAG, "Ya escaneando"); return }

        // The map is cleared before any result can arrive, so a new session starts with an empty
        // radar.
        this.onDevicesDetected = onDevicesUpdate
        detectedDevicesMap.clear()

        scope.launch {
            // In incognito mode only an existing id is fetched and a null result is tolerated.
            // Otherwise an id is created if needed, and a missing id aborts the start before
            // scanning or advertising begins.
            val isIncognito = supabaseRadarService.isIncognitoMode
            val bleId = if (isIncognito) {
                supabaseRadarService.getMyBLEPublicId()
            } else {
                supabaseRadarService.getOrCreateBLEId()
            }
            if (!isIncognito && bleId.isNullOrEmpty()) {
                Log.e(TAG, "Sin ble_public_id — no se pudo registrar el dispositivo")
                return@launch
            }
            // Normalizing here makes the self-check in processScanResult work: " rb-ab12cd34 "
            // becomes "RB-AB12CD34", matching the uppercased payload text.
            myBLEPublicId = bleId?.trim()?.uppercase() ?: ""

            if (!isIncognito) {
                // A scan session is recorded only when the user is visible, the same condition
                // used for advertising.
                supabaseRadarService.createScanSession(ScanType.BLUETOOTH)
            }
            // The service calls above log a cancellation as an error, so a stopScanning that came
            // meanwhile ends the start here, before advertising or scanning begins.
            ensureActive()

            try {
                // Advertising must come after myBLEPublicId is assigned, because startAdvertising
                // encodes that field into the payload. Incognito mode instead stops any
                // advertising that may still be running.
                if (isIncognito) stopAdvertising() else startAdvertising()

                // Low latency with zero report delay delivers each advertisement to onScanResult
                // as soon as it is seen.
                val scanSettings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build()

                // SIN filtro de Service UUID. Se filtra por
                // manufacturerData en processScanResult().
                val scanFilter = ScanFilter.Builder().build()

                // The scanner is read once into a local so the null check and the startScan call
                // use the same instance.
                val scanner = bluetoothLeScanner
                if (scanner == null) {
                    Log.e(TAG, "BluetoothLeScanner es nulo. No se puede iniciar el escaneo.")
                    // Returning here leaves isScanning false, so no cleanup loop is started.
                    return@launch
                }

                // On API 31+ the scan permission is checked again right before the call. The
                // earlier check ran on the caller's thread, before the suspending Supabase calls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(
                            context, Manifest.permission.BLUETOOTH_SCAN
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        scanner.startScan(listOf(scanFilter), scanSettings, scanCallback)
                    }
                } else {
                    scanner.startScan(listOf(scanFilter), scanSettings, scanCallback)
                }
                // The flag must be true before startPeriodicCleanup, because the cleanup loop's
                // while condition reads it and would exit at once otherwise.
                isScanning = true
                Log.d(TAG, "BLE scanning iniciado")
                startPeriodicCleanup()
            } catch (e: SecurityException) { Log.e(TAG, "SecurityException: ${e.message}")
            } catch (e: Exception) { Log.e(TAG, "Error inicio: ${e.message}") }
        }
    }

    // ---------------------------------------------------------------------------
    // Detención de escaneo y advertising
    // ---------------------------------------------------------------------------
    @SuppressLint("MissingPermission")
    fun stopScanning(deactivate: Boolean = true) {
        // stopScan is attempted only when a scan was marked active. Everything below runs
        // unconditionally, so a stop without a running scan still stops advertising and resets
        // state.
        if (isScanning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    try { bluetoothLeScanner?.stopScan(scanCallback) }
                    catch (e: Exception) { Log.e(TAG, "Error deteniendo scan: ${e.message}") }
                }
            } else {
                try { bluetoothLeScanner?.stopScan(scanCallback) }
                catch (e: Exception) { Log.e(TAG, "Error deteniendo scan: ${e.message}") }
            }
        }
        // Ends a start still waiting on the Supabase calls, the cleanup loop and pending lookups.
        scope.coroutineContext.cancelChildren()
        stopAdvertising()
        // Deactivation is forwarded to the Supabase service on every stop, whether or not the
        // session was incognito, unless the caller keeps the GPS side running.
        if (deactivate) supabaseRadarService.deactivate()
        isScanning = false
        detectedDevicesMap.clear()
        // Clearing the throttle timestamps forces a fresh profile lookup for every id on the next
        // session.
        lastDbCheckMap.clear()
        Log.d(TAG, "BLE scanning detenido")
    }

    // ---------------------------------------------------------------------------
    // Advertising
    // ---------------------------------------------------------------------------
    @SuppressLint("MissingPermission")
    private fun startAdvertising() {
        // When the permission is missing the method returns without calling the advertiser, so the
        // user is not advertised.
        if (!hasAdvertisePermission()) {
            Log.w(TAG, "BLUETOOTH_ADVERTISE no otorgado")
            return
        }
        try {
            // The advertisement is non-connectable, and a timeout of 0 keeps it running until
            // stopAdvertising is called.
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build()

            // The payload is just the UTF-8 bytes of the id under MANUFACTURER_ID. Leaving out the
            // device name keeps the packet to that field, so scanners recover the id directly from
            // getManufacturerSpecificData.
            val data = AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID, myBLEPublicId.toByteArray(Charsets.UTF_8))
                .setIncludeDeviceName(false)
                .build()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(
                        context, Manifest.permission.BLUETOOTH_ADVERTISE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    bluetoothLeAdvertiser?.startAdvertising(settings, data, advertiseCallback)
                }
            } else {
                bluetoothLeAdvertiser?.startAdvertising(settings, data, advertiseCallback)
            }
        } catch (e: SecurityException) { Log.e(TAG, "SecurityException advertise: ${e.message}")
        } catch (e: Exception) { Log.e(TAG, "Error advertise: ${e.message}") }
    }

    @SuppressLint("MissingPermission")
    private fun stopAdvertising() {
        // Without advertise permission the stop call is skipped entirely.
        if (!hasAdvertisePermission()) {
            Log.w(TAG, "Sin permiso BLUETOOTH_ADVERTISE para detener advertising")
            return
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(
                        context, Manifest.permission.BLUETOOTH_ADVERTISE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
                }
            } else {
                bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
            }
        } catch (e: SecurityException) { Log.e(TAG, "SecurityException stop advertise: ${e.message}")
        } catch (e: Exception) { Log.e(TAG, "Error stop advertise: ${e.message}") }
    }

    // ---------------------------------------------------------------------------
    // Procesamiento de resultado BLE
    // ---------------------------------------------------------------------------
    @SuppressLint("MissingPermission")
    private fun processScanResult(result: ScanResult) {
        try {
            // Results without a scan record, or without data under MANUFACTURER_ID, are ignored
            // before any parsing.
            val scanRecord = result.scanRecord ?: return

            // 1. Extraer los bytes del Manufacturer ID que configuramos en el advertiser
            val manufacturerDataBytes = scanRecord.getManufacturerSpecificData(MANUFACTURER_ID) ?: return

            // 2. Convertir esos bytes a una cadena y normalizarla
            val payloadString = String(manufacturerDataBytes, Charsets.UTF_8).trim().uppercase()

            // 3. Buscar y aislar cualquier secuencia que cumpla el patrón RB-XXXXXXXX usando Regex
            val regexRb = Regex("""RB-[A-Z0-9]{8}""")
            // The regex accepts "RB-" followed by exactly eight uppercase letters or digits
            // anywhere in the payload, so "XRB-AB12CD34" yields "RB-AB12CD34". When it fails, the
            // fallback takes the 11 characters (3 prefix plus 8) starting at the first "RB-",
            // whatever they are.
            val foundBleId = regexRb.find(payloadString)?.value ?: run {
                // Si el Regex no coincide, buscamos manualmente la etiqueta RB-
                val prefixIndex = payloadString.indexOf("RB-")
                // The length check keeps substring in range. For "RB-AB12", prefixIndex 0 needs
                // length 11 but has 7, so the result is dropped.
                if (prefixIndex != -1 && payloadString.length >= prefixIndex + 11) {
                    payloadString.substring(prefixIndex, prefixIndex + 11)
                } else {
                    // This is a non-local return from processScanResult, not just from the run
                    // block.
                    return // No es un dispositivo de nuestra app
                }
            }

            // 4. Validar que no sea nuestro propio ID
            if (foundBleId == myBLEPublicId) return

            // Distance comes from signal strength. Angle comes from the MAC address, so it depends
            // on the advertising device rather than on the decoded id.
            val rssi = result.rssi
            val distance = calculateDistance(rssi)
            val angle = generateAngleForDevice(result.device.address)

            val now = System.currentTimeMillis()
            // An id never looked up gets 0, so now - 0 is never under 10000 and the first sighting
            // always triggers a lookup.
            val lastCheck = lastDbCheckMap[foundBleId] ?: 0L

            // Evitar peticiones HTTP duplicadas en un corto periodo de tiempo
            if (detectedDevicesMap.containsKey(foundBleId) && now - lastCheck < 10000) {
                // Throttle example: an id looked up at t=0 and seen again at t=4000 only gets its
                // distance and timestamp refreshed, with no lookup. At t=12000 a new lookup runs.
                // An id whose last lookup returned null is not in the map, so it is looked up
                // again.
                detectedDevicesMap[foundBleId]?.let { existing ->
                    val updated = existing.copy(distance = distance, timestamp = now)
                    detectedDevicesMap[foundBleId] = updated
                    val snapshot = detectedDevicesMap.values.toList()
                    // The snapshot is taken on the current thread before posting, so the UI
                    // receives the state as of this update.
                    scope.launch(Dispatchers.Main) { onDevicesDetected?.invoke(snapshot) }
                }
                return
            }

            // The lookup time is stored before the coroutine starts, and it is what starts the
            // 10-second window.
            lastDbCheckMap[foundBleId] = now

            scope.launch {
                // The service builds the full device from the id plus this reading's rssi,
                // distance and angle.
                val device = supabaseRadarService.lookupProfileByBLE(
                    blePublicId = foundBleId, rssi = rssi, distanceM = distance, angle = angle
                )
                if (device != null) {
                    detectedDevicesMap[foundBleId] = device
                    Log.d(TAG, "Usuario BLE detectado: ${device.name} a ${device.distance}m")
                    val snapshot = detectedDevicesMap.values.toList()
                    scope.launch(Dispatchers.Main) { onDevicesDetected?.invoke(snapshot) }
                } else {
                    // A failed lookup removes any previous entry for this id, and listeners are
                    // still notified so the radar drops it.
                    detectedDevicesMap.remove(foundBleId)
                    val snapshot = detectedDevicesMap.values.toList()
                    scope.launch(Dispatchers.Main) { onDevicesDetected?.invoke(snapshot) }
                }
            }
        } catch (e: SecurityException) { Log.e(TAG, "SecurityException procesando: ${e.message}")
        } catch (e: Exception) { Log.e(TAG, "Error procesando: ${e.message}") }
    }


    /**
     * This is a log-distance model with an assumed -59 dBm at 1 m and a path-loss exponent of 2.5
     * (divisor 25 = 10 × 2.5). rssi -59 gives 1 m and rssi -84 gives 10^(25/25) = 10 m. An rssi of
     * 0 returns -1 as a no-reading marker.
     */
    private fun calculateDistance(rssi: Int): Float {
        if (rssi == 0) return -1.0f
        val txPower = -59
        // Fórmula inversa para obtener la distancia en metros
        return 10.0.pow((txPower - rssi) / 25.0).toFloat()
    }

    // ---------------------------------------------------------------------------
    // Ángulo determinista por dirección MAC
    // ---------------------------------------------------------------------------
    private fun generateAngleForDevice(address: String): Float {
        // Hash estable — mismo dispositivo, misma posición en el radar
        return (address.hashCode() % 360 + 360).toFloat() % 360f
    }

    // ---------------------------------------------------------------------------
    // Limpieza periódica de dispositivos inactivos
    // ---------------------------------------------------------------------------
    private fun startPeriodicCleanup() {
        // Once a second while scanning, entries whose timestamp is more than 15 s old are dropped.
        // A device last refreshed at 100000 ms is removed by the pass at 115001 ms or later.
        scope.launch {
            while (isScanning) {
                val now = System.currentTimeMillis()
                var changed = false
                // ConcurrentHashMap iterators tolerate concurrent writes from scan callbacks and
                // support remove() during iteration, so no lock is needed.
                val iterator = detectedDevicesMap.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (now - entry.value.timestamp > 15_000) {
                        iterator.remove()
                        changed = true
                    }
                }
                // Listeners are notified only when something was removed, which avoids a UI update
                // every second.
                if (changed) {
                    val snapshot = detectedDevicesMap.values.toList()
                    scope.launch(Dispatchers.Main) { onDevicesDetected?.invoke(snapshot) }
                }
                // stopScanning cancels this loop during the delay.
                kotlinx.coroutines.delay(1_000)
            }
        }
    }
}
