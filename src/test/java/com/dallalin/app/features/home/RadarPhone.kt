/*
 * The phone and the people around it for the radar tests: Robolectric's Bluetooth, location and
 * permission shadows stand for A's phone (switched on or off, answering the permission request and
 * the enable prompts the app launches, a location fix, another phone's advertisement), and B is a
 * user made visible 300 m north of A, sharing location, through the stand-in.
 */
package com.dallalin.app.features.home

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.dallalin.app.core.di.AppModule
import com.dallalin.app.features.home.services.SupabaseRadarService
import com.dallalin.app.testutil.AppRun
import com.dallalin.app.testutil.StandIn
import com.dallalin.app.testutil.TestUser
import com.dallalin.app.testutil.Ui
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.util.UUID
import kotlin.random.Random

object RadarPhone {
    /** A's place, new for each test (see [hiddenUser]) so no one left visible by another run is near. */
    var LAT = 0.0
        private set
    var LON = 0.0
        private set
    /** 300.5 m north of A along the meridian (haversine on a 6371 km sphere). */
    val B_LAT get() = LAT + 300.5 / 6371000.0 * 180.0 / Math.PI

    private val PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
    )

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    val adapter: BluetoothAdapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun newBleId() = "RB-" + UUID.randomUUID().toString().take(8).uppercase()

    /** A (made first in each test, at a new place): a user not visible yet (profiles start visible). */
    fun hiddenUser(name: String): TestUser = StandIn.user(name).also {
        LAT = Random.nextDouble(-60.0, 60.0)
        LON = Random.nextDouble(-170.0, 170.0)
        StandIn.call("PATCH", "/rest/v1/profiles?id=eq.${it.profileId}", """{"is_visible":false}""", it.token)
    }

    /** A visible user at [lat] sharing location, with a registered Bluetooth id when given. */
    fun visibleUser(name: String, lat: Double? = B_LAT, bleId: String? = null): TestUser {
        val user = StandIn.user(name)
        val patch = JSONObject().put("is_visible", true).put("share_location", lat != null)
        lat?.let { patch.put("latitude", it).put("longitude", LON) }
        StandIn.call("PATCH", "/rest/v1/profiles?id=eq.${user.profileId}", patch.toString(), user.token)
        bleId?.let {
            StandIn.call("POST", "/rest/v1/devices", JSONObject().put("profile_id", user.profileId).put("ble_public_id", it).toString(), user.token)
        }
        return user
    }

    fun switchRadios(on: Boolean) {
        shadowOf(adapter).setEnabled(on)
        switchLocation(on)
    }

    /** Bluetooth switched on or off, told to the app as Android would. */
    fun bluetooth(on: Boolean) {
        shadowOf(adapter).setEnabled(on)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
    }

    private fun switchLocation(on: Boolean) {
        shadowOf(locationManager).setLocationEnabled(on)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { shadowOf(locationManager).setProviderEnabled(it, on) }
    }

    /**
     * Launches the app with the phone ready (radios on, permissions held) or not, answers the
     * notification permission it asks for at start (refused), signs [user] in and waits until home
     * has loaded the user's profile.
     */
    fun signIn(user: TestUser, ready: Boolean = true): AppRun {
        switchRadios(ready)
        if (ready) shadowOf(app).grantPermissions(*PERMISSIONS) else shadowOf(app).denyPermissions(*PERMISSIONS)
        return AppRun.launch().also {
            it.answer(PackageManager.ACTION_REQUEST_PERMISSIONS, ok = false)
            it.ui.waitFor("Iniciar sesión")
            it.ui.type("Correo electrónico", user.email)
            it.ui.type("Contraseña", user.password)
            it.ui.click("Entrar")
            it.ui.waitFor("Visible en el radar")
            val service = RadarRepository::class.java.getDeclaredField("supabaseRadarService").apply { isAccessible = true }
            it.ui.waitUntil("home loading the profile") {
                (service.get(AppModule.provideRadarRepository(app)) as SupabaseRadarService).getMyProfileId() == user.profileId
            }
        }
    }

    /** Flips the home screen's visibility switch [times] times in a row, then lets the UI run. */
    fun Ui.toggleRadar(times: Int = 1) {
        val click = nodes().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!
        repeat(times) { click() }
        idle()
    }

    /** On a ready phone: turns the radar on from home and gives the phone a fix at A's place. */
    fun AppRun.radarOn() {
        ui.toggleRadar()
        ui.waitFor("Buscando personas cercanas...")
        fix()
    }

    /**
     * Answers the system screen the app started for [action] as the user would: the permission
     * request (all granted or all refused), the Bluetooth enable prompt, the location settings
     * (switching the radios on when accepted).
     */
    fun AppRun.answer(action: String, ok: Boolean) {
        var started: ShadowActivity.IntentForResult? = null
        ui.waitUntil(action) {
            started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action == action }
            started != null
        }
        val intent = started!!.intent
        val names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        if (ok && names != null) shadowOf(app).grantPermissions(*names)
        else if (ok && action == BluetoothAdapter.ACTION_REQUEST_ENABLE) shadowOf(adapter).setEnabled(true)
        else if (ok) switchLocation(true)
        val data = names?.let {
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, it)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(it.size) { if (ok) 0 else -1 })
        }
        shadowOf(activity).receiveResult(intent, if (ok || names != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        ui.idle()
    }

    /** A location fix of the phone. */
    fun fix(lat: Double = LAT, lon: Double = LON) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    /** Another phone's advertisement of [bleId] under the app's manufacturer id, to the running scan. */
    fun AppRun.hear(bleId: String, rssi: Int = -69, mac: String = "00:11:22:33:44:55") {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        ui.waitUntil("a Bluetooth scan") { scanner.scanCallbacks.isNotEmpty() }
        val payload = bleId.toByteArray()
        val record = ScanRecord.parseFromBytes(byteArrayOf((payload.size + 3).toByte(), 0xFF.toByte(), 0x42, 0x52) + payload)
        val result = ScanResult(adapter.getRemoteDevice(mac), record, rssi, 0L)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    fun rows(path: String): JSONArray = JSONArray(StandIn.call("GET", path))
    fun row(path: String): JSONObject = rows(path).getJSONObject(0)
}
