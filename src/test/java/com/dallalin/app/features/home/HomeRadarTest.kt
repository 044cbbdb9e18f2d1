/*
 * Checks the home summary and the radar from user A's phone through the RadarPhone helpers. Each
 * test creates its own users, signs A in and drives the radar toggle, its permission prompts,
 * location fixes, heard Bluetooth ids and the Bluetooth switch. It then checks both sides: the
 * distance and source A's screen lists for B, such as "300 m · GPS", and the profiles,
 * scan_sessions and devices rows, plus B's nearby search, on the server.
 */
package com.dallalin.app.features.home

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.provider.Settings
import com.dallalin.app.features.home.RadarPhone.LAT
import com.dallalin.app.features.home.RadarPhone.LON
import com.dallalin.app.features.home.RadarPhone.answer
import com.dallalin.app.features.home.RadarPhone.bluetooth
import com.dallalin.app.features.home.RadarPhone.hear
import com.dallalin.app.features.home.RadarPhone.radarOn
import com.dallalin.app.features.home.RadarPhone.row
import com.dallalin.app.features.home.RadarPhone.rows
import com.dallalin.app.features.home.RadarPhone.toggleRadar
import com.dallalin.app.testutil.StandIn
import com.dallalin.app.testutil.TestUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeRadarTest {

    @Test
    fun homeCountsMyAcceptedConnectionsConversationsAndAverageRating() {
        val a = RadarPhone.hiddenUser("Alba Resumen")
        val c = StandIn.user("Carlos Amigo")
        // C gives A one accepted connection, one conversation and two reviews of 4 and 5, which
        // average to 4.5.
        StandIn.call("POST", "/rest/v1/connections", JSONObject().put("requester_profile_id", c.profileId).put("addressee_profile_id", a.profileId)
            .put("status", "ACCEPTED").put("pair_key", "${a.profileId}_${c.profileId}").toString(), c.token)
        StandIn.call("POST", "/rest/v1/conversations", JSONObject().put("user1", c.id).put("user2", a.id).toString(), c.token)
        listOf(4, 5).forEach {
            StandIn.call("POST", "/rest/v1/resena", JSONObject().put("id_usuario_valorado", a.id).put("id_usuario_revisor", c.id).put("calificacion", it).toString(), c.token)
        }
        val ui = RadarPhone.signIn(a, ready = false).ui
        ui.waitFor("4.5")
        // The summary is read from the text just before "Conexiones" onward, six texts in all,
        // giving the three pairs of count and label.
        val texts = ui.texts().let { it.drop(it.indexOf("Conexiones") - 1).take(6) }
        assertEquals(listOf("1", "Conexiones", "1", "Mensajes", "4.5", "Valoración"), texts)
        assertTrue(ui.has("Alba Resumen"))
    }

    @Test
    fun radarOnAfterARefusedPermissionFindsBByGpsAndByBluetooth() {
        val a = RadarPhone.hiddenUser("Alba Radar")
        val bId = RadarPhone.newBleId()
        RadarPhone.visibleUser("Bruno Cerca", bleId = bId)
        val run = RadarPhone.signIn(a, ready = false)
        val ui = run.ui

        ui.toggleRadar()
        ui.waitFor("Permisos Requeridos")
        ui.click("Conceder Permisos")
        // The first permission request is refused, which must show the message that every
        // permission is needed. The second request is granted.
        run.answer(PackageManager.ACTION_REQUEST_PERMISSIONS, ok = false)
        ui.waitFor("Se requieren todos los permisos para usar el radar")
        ui.click("Activar")
        ui.click("Conceder Permisos")
        run.answer(PackageManager.ACTION_REQUEST_PERMISSIONS, ok = true)
        // The Bluetooth-enable and location-settings screens are answered as accepted, after which
        // the radar starts searching.
        run.answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, ok = true)
        run.answer(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ok = true)
        ui.waitFor("Buscando personas cercanas...")

        RadarPhone.fix()
        ui.waitFor("300 m · GPS")
        assertTrue(ui.has("Bruno Cerca"))
        // Turning the radar on makes A visible with location sharing on and stores A's latitude.
        // It also leaves at least one scan session open.
        val me = row("/rest/v1/profiles?id=eq.${a.profileId}")
        assertEquals(true, me.getBoolean("is_visible"))
        assertEquals(true, me.getBoolean("share_location"))
        assertEquals(LAT, me.getDouble("latitude"), 1e-9)
        assertTrue(rows("/rest/v1/scan_sessions?observer_profile_id=eq.${a.profileId}&ended_at=is.null").length() > 0)

        val advertiser = shadowOf(RadarPhone.adapter.bluetoothLeAdvertiser)
        ui.waitUntil("advertising") { advertiser.lastAdvertisingData != null }
        // The manufacturer-specific data under key 0x5242 is read as text. It must match the
        // ble_public_id of A's devices row.
        val advertised = String(advertiser.lastAdvertisingData.manufacturerSpecificData[0x5242])
        assertEquals(row("/rest/v1/devices?profile_id=eq.${a.profileId}").getString("ble_public_id"), advertised)

        run.hear(bId)
        ui.waitFor("2 m · BLUETOOTH")
        // After B is heard over Bluetooth the count stays at one, so B is listed once even though
        // both GPS and Bluetooth found B.
        assertTrue(ui.has("Personas cercanas (1)"))
    }

    @Test
    fun stoppingTheRadarHidesMeFromB() {
        val a = RadarPhone.hiddenUser("Alba Parada")
        val b = RadarPhone.visibleUser("Bea Vecina")
        val run = RadarPhone.signIn(a)
        run.radarOn()
        run.ui.waitFor("Bea Vecina")
        // B's nearby search finds A while A's radar runs.
        assertTrue(nearbyOf(b).contains(a.profileId!!))

        // Back on the Radar tab, the running scan and the people it found show at once.
        run.ui.click("Bizz")
        run.ui.waitFor("Descubre oportunidades")
        run.ui.idle(1000) // the tab's transition ends
        run.ui.click("Radar")
        // After the round trip through Bizz, the radar state and the found person appear without
        // any waiting.
        assertTrue(run.ui.has("Buscando personas cercanas..."))
        assertTrue(run.ui.has("Personas cercanas (1)"))
        assertTrue(run.ui.has("Bea Vecina"))
        run.ui.idle(1000)

        run.ui.toggleRadar()
        run.ui.waitFor("Radar apagado")
        run.ui.waitUntil("A hidden and the scan sessions ended") {
            !row("/rest/v1/profiles?id=eq.${a.profileId}").getBoolean("is_visible") &&
                rows("/rest/v1/scan_sessions?observer_profile_id=eq.${a.profileId}&ended_at=is.null").length() == 0
        }
        // Stopping ends A's scan sessions but keeps their rows, so closed sessions remain on the
        // server.
        assertTrue(rows("/rest/v1/scan_sessions?observer_profile_id=eq.${a.profileId}").length() > 0)
        assertTrue(!nearbyOf(b).contains(a.profileId))
    }

    @Test
    fun turningTheRadarOffAtOnceLeavesMeHiddenWithoutScanningOrAdvertising() {
        val a = RadarPhone.hiddenUser("Alba Arrepentida")
        val run = RadarPhone.signIn(a)
        RadarPhone.fix()
        // On and off in one go: the stop comes while both starts still wait on the server.
        run.ui.toggleRadar(times = 2)
        // The wait is two seconds of wall-clock time, long enough for both starts' server calls to
        // come back.
        val settled = System.currentTimeMillis() + 2000
        run.ui.waitUntil("the starts' server calls to end") { System.currentTimeMillis() > settled }
        assertTrue(run.ui.has("Radar apagado"))
        // Neither start may leave a BLE scan running or an advertisement requested. A must also
        // stay hidden, with no stored latitude.
        assertTrue(shadowOf(RadarPhone.adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertEquals(0, shadowOf(RadarPhone.adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        val me = row("/rest/v1/profiles?id=eq.${a.profileId}")
        assertTrue(!me.getBoolean("is_visible") && me.isNull("latitude"))
    }

    @Test
    fun bluetoothOffDropsOnlyTheBluetoothSideAndOnRestartsTheScan() {
        val a = RadarPhone.hiddenUser("Alba Antena")
        val bId = RadarPhone.newBleId()
        RadarPhone.visibleUser("Beto Doble", bleId = bId)
        val run = RadarPhone.signIn(a)
        run.radarOn()
        run.ui.waitFor("300 m · GPS")
        run.hear(bId)
        run.ui.waitFor("2 m · BLUETOOTH")

        // With Bluetooth off, B's entry falls back to the GPS distance. The scan keeps going and A
        // stays visible.
        bluetooth(on = false)
        run.ui.waitFor("300 m · GPS")
        assertTrue(run.ui.has("Buscando personas cercanas..."))
        assertTrue(row("/rest/v1/profiles?id=eq.${a.profileId}").getBoolean("is_visible"))

        bluetooth(on = true)
        val bleSessions = "/rest/v1/scan_sessions?observer_profile_id=eq.${a.profileId}&source=eq.BLUETOOTH"
        // Turning Bluetooth back on must open a second Bluetooth scan session next to the first,
        // and B is then heard again.
        run.ui.waitUntil("the Bluetooth scan restarted") { rows(bleSessions).length() == 2 }
        run.hear(bId)
        run.ui.waitFor("2 m · BLUETOOTH")
    }

    /** Profile ids B's radar search finds around B. */
    private fun nearbyOf(b: TestUser): String = StandIn.call("POST", "/rest/v1/rpc/get_nearby_profiles",
        JSONObject().put("observer_lat", RadarPhone.B_LAT).put("observer_lon", LON).put("observer_id", b.profileId).put("radius_m", 25000).toString(), b.token)
}
