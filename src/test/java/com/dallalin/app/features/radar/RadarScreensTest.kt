/*
 * Robolectric tests that drive the radar screens through the running app and check both what is on
 * screen and the rows the backend holds afterwards. Three tests start from gpsRadarWithB, which
 * signs A in, opens the GPS radar and waits until B is detected; the Bluetooth test builds its own
 * incognito setup and walks the permission and enable prompts in order. Marker positions are
 * checked by recomputing where the map should draw a coordinate with onScreen (Web Mercator at
 * zoom 15, centred on RadarPhone.LAT/LON) and comparing that with the pin point inside the node
 * waitForMarker finds. tap climbs from a text node to its nearest clickable ancestor before
 * clicking.
 */
package com.dallalin.app.features.radar

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.dallalin.app.core.session.SharedPrefsIncognitoStore
import com.dallalin.app.features.home.RadarPhone
import com.dallalin.app.features.home.RadarPhone.answer
import com.dallalin.app.features.home.RadarPhone.hear
import com.dallalin.app.features.home.RadarPhone.radarOn
import com.dallalin.app.features.home.RadarPhone.row
import com.dallalin.app.features.home.RadarPhone.rows
import com.dallalin.app.testutil.AppRun
import com.dallalin.app.testutil.StandIn
import com.dallalin.app.testutil.TestUser
import com.dallalin.app.testutil.Ui
import com.yandex.mapkit.mapview.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

@RunWith(RobolectricTestRunner::class)
class RadarScreensTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun gpsRadarPutsBWhereItsCoordinatesAreAndItsMarkerLeadsToItsProfile() {
        // Only the run is needed here; the two users are discarded.
        val (run, _, _) = gpsRadarWithB()
        val ui = run.ui
        val marker = ui.waitForMarker("Bea Norte")
        // A second passes before the screenshot and before the marker's bounds are read.
        ui.idle(1000)
        ui.screenshot(File("target/radar-gps.png"))

        // The pin point of a marker (39 dp, 58 dp into it) against Web Mercator at the map's zoom 15.
        val density = run.activity.resources.displayMetrics.density
        // The window pixel where B's own coordinates fall on the map.
        val (x, y) = onScreen(run, RadarPhone.B_LAT, RadarPhone.LON)
        val box = marker.boundsInWindow
        // Both axes allow 1.5 px, which absorbs rounding in the marker's bounds.
        assertEquals(x, box.left + 39 * density, 1.5f)
        assertEquals(y, box.top + 58 * density, 1.5f)
        // 300.5 m north at 156543 m per 256 px tile-pixel at the equator, halved 15 times.
        val metresPerPx = 156543.034 * cos(Math.toRadians(RadarPhone.LAT)) / 2.0.pow(15) / density
        // Screen y grows downward, so A's y minus B's y is B's northward offset in pixels; this
        // checks onScreen's Mercator against the flat scale within 1 px.
        assertEquals(300.5 / metresPerPx, (onScreen(run, RadarPhone.LAT, RadarPhone.LON).second - y).toDouble(), 1.0)

        // Tapping the marker, then its bubble's button, must reach B's profile, where the review
        // prompt and B's name show.
        ui.tap(marker)
        ui.click("Ver perfil")
        ui.waitFor("Deja tu reseña")
        assertTrue(ui.has("Bea Norte"))
    }

    @Test
    fun searchingAProfessionSelectsBAndTheBubbleStartsAChat() {
        val (run, a, b) = gpsRadarWithB()
        val ui = run.ui
        ui.click("Buscar")
        ui.type("Buscar por nombre o profesión...", "fonta")
        ui.click("Fontanera")
        ui.waitFor("Ver perfil")
        // The Chat text node has no click action of its own, so tap walks up to its clickable
        // parent.
        ui.tap(ui.nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Chat" } == true })
        ui.waitFor("Escribe un mensaje...")
        // The conversation found by B's id in either column must pair exactly A and B, in
        // whichever order the app wrote them.
        val chat = row("/rest/v1/conversations?or=(user1.eq.${b.id},user2.eq.${b.id})")
        assertEquals(setOf(a.id, b.id), setOf(chat.getString("user1"), chat.getString("user2")))
    }

    @Test
    fun initialPlanSeesTheRadiusBannerThatLeadsToPlans() {
        val (run, _, _) = gpsRadarWithB()
        // A's plan is the initial one, whose pin reach is 1 km, so the banner shows at once.
        run.ui.waitFor("Tu pin solo se ve a 1 km. Mejora tu plan para mayor alcance")
        run.ui.click("Mejorar plan")
        run.ui.waitFor("Planes Disponibles")
    }

    @Test
    fun incognitoBluetoothRadarShowsAHeardTargetWithoutAdvertisingOrPublishing() {
        // A is hidden and B visible but without a latitude, so B can only be found by its BLE id.
        val a = RadarPhone.hiddenUser("Alba Incógnita")
        val bId = RadarPhone.newBleId()
        RadarPhone.visibleUser("Bruno Señal", lat = null, bleId = bId)
        // Incognito is stored for A on the device before sign-in, so the app starts in that mode.
        SharedPrefsIncognitoStore(ApplicationProvider.getApplicationContext<Application>()).setIncognito(a.id, true)
        val run = RadarPhone.signIn(a)
        val ui = run.ui
        ui.waitFor("Modo incógnito")
        // The adapter starts off, so each Radar Bluetooth tap below asks to enable it.
        shadowOf(RadarPhone.adapter).setEnabled(false)

        // The Bluetooth radar needs location too: refusing it stops the flow.
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Location is refused first to check the flow stops before any Bluetooth step.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).denyPermissions(*location)
        ui.click("Radar Bluetooth")
        ui.click("Conceder Permisos")
        // The permission dialog is answered with a refusal.
        run.answer(PackageManager.ACTION_REQUEST_PERMISSIONS, ok = false)
        ui.waitFor("Se requieren permisos de Bluetooth para el radar Bluetooth")
        // Granting location afterwards lets the next tap go straight to the enable request.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*location)

        ui.click("Radar Bluetooth")
        // Refusing to enable Bluetooth leaves an error message; tapping it must remove it.
        run.answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, ok = false)
        ui.waitFor("Bluetooth es requerido para el radar Bluetooth")
        ui.click("Bluetooth es requerido para el radar Bluetooth")
        assertTrue(!ui.has("Bluetooth es requerido"))
        ui.click("Radar Bluetooth")
        // Accepting the request starts the scan.
        run.answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, ok = true)
        ui.waitFor("Escaneando")

        RadarPhone.fix()
        // One advertisement from B's id at rssi -100 makes B the only target nearby.
        run.hear(bId, rssi = -100)
        ui.waitFor("1 cerca")
        val marker = ui.waitForMarker("Bruno Señal")
        // Placed by the heard distance (rssi -100: 10^(41/25) m) and the angle the device's address gives.
        val density = run.activity.resources.displayMetrics.density
        // Kotlin's % keeps a negative hash negative, so adding 360 and taking % 360 again lands in
        // 0..359; for example -30 becomes 330.
        val angle = Math.toRadians((("00:11:22:33:44:55".hashCode() % 360 + 360) % 360).toDouble())
        // Metres over the Earth's radius give the angular distance in radians: 10^1.64 ≈ 43.65 m,
        // about 6.85e-6 rad.
        val d = 10.0.pow(41 / 25.0) / 6371000.0
        // The cosine part moves north in latitude; the sine part moves east and is divided by
        // cos(latitude), as a degree of longitude shrinks away from the equator.
        val (x, y) = onScreen(run, RadarPhone.LAT + Math.toDegrees(cos(angle) * d),
            RadarPhone.LON + Math.toDegrees(sin(angle) * d / cos(Math.toRadians(RadarPhone.LAT))))
        assertEquals(x, marker.boundsInWindow.left + 39 * density, 1.5f)
        assertEquals(y, marker.boundsInWindow.top + 58 * density, 1.5f)

        // Incognito must not advertise: the advertiser received no request.
        assertEquals(0, shadowOf(RadarPhone.adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        val me = row("/rest/v1/profiles?id=eq.${a.profileId}")
        // A's profile stayed hidden and without a latitude, and no scan session was written for A.
        assertTrue(!me.getBoolean("is_visible") && me.isNull("latitude"))
        assertEquals(0, rows("/rest/v1/scan_sessions?observer_profile_id=eq.${a.profileId}").length())

        // Bluetooth goes off: the radar's error is still shown back home.
        RadarPhone.bluetooth(on = false)
        ui.waitFor("El Bluetooth está desactivado")
        // Back goes from the radar to home, where Valoración shows.
        run.activity.onBackPressedDispatcher.onBackPressed()
        ui.waitFor("Valoración")
        ui.idle(1000) // the radar screen's exit transition ends
        // Home shows the Bluetooth error but not the stopped-radar text.
        assertTrue(!ui.has("Radar detenido") && ui.has("El Bluetooth está desactivado"))
    }

    /** A on the GPS radar opened from home, with B 300 m north (a plumber) detected. */
    private fun gpsRadarWithB(): Triple<AppRun, TestUser, TestUser> {
        val a = RadarPhone.hiddenUser("Alba Mapa")
        val b = RadarPhone.visibleUser("Bea Norte")
        // B's headline is set to Fontanera so the profession search finds B.
        StandIn.call("PATCH", "/rest/v1/profiles?id=eq.${b.profileId}", """{"headline":"Fontanera"}""", b.token)
        val run = RadarPhone.signIn(a)
        run.radarOn()
        // Home already shows B's distance before the GPS radar is opened.
        run.ui.waitFor("300 m · GPS")
        run.ui.click("Radar GPS")
        run.ui.waitFor("1 cerca")
        return Triple(run, a, b)
    }

    /** Where the map puts a place, in window pixels: Web Mercator at zoom 15, centred on A's fix. */
    private fun onScreen(run: AppRun, lat: Double, lon: Double): Pair<Float, Float> {
        // Depth-first search of the view tree for the first MapView; the !! below fails if the
        // screen has none.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val map = find(run.activity.window.decorView)!!
        // The world's width in window pixels at zoom 15; at density 2 that is 256 × 2 × 32768 =
        // 16,777,216 px.
        val world = 256.0 * run.activity.resources.displayMetrics.density * 2.0.pow(15)
        fun x(lon: Double) = (lon + 180) / 360 * world
        // At latitude 0 the log term is ln(1) = 0, so y is half the world; northern latitudes give
        // smaller y.
        fun y(lat: Double) = Math.toRadians(lat).let { (1 - ln(tan(it) + 1 / cos(it)) / PI) / 2 * world }
        val at = IntArray(2).also { map.getLocationInWindow(it) }
        // The map's centre is taken to be A's fix, so each place sits at the centre plus its
        // projected offset from A.
        return (at[0] + map.width / 2.0 + x(lon) - x(RadarPhone.LON)).toFloat() to (at[1] + map.height / 2.0 + y(lat) - y(RadarPhone.LAT)).toFloat()
    }

    /** The 78 dp marker the map overlay shows for [name]. */
    private fun Ui.waitForMarker(name: String): SemanticsNode {
        var marker: SemanticsNode? = null
        // The block stores the match in marker as a side effect and passes only once one exists.
        waitUntil("the marker of $name") {
            marker = nodes().firstOrNull { n ->
                SemanticsActions.OnClick in n.config && abs(n.size.width - 78 * n.layoutInfo.density.density) <= 1 &&
                    n.children.any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == name } == true }
            }
            marker != null
        }
        // Non-null here, since the wait's condition holds only when marker was set.
        return marker!!
    }

    /** Clicks [node] or its nearest clickable ancestor. */
    private fun Ui.tap(node: SemanticsNode) {
        var n: SemanticsNode? = node
        // If no ancestor is clickable, n ends null and the !! below throws.
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
        // Lets the UI settle after the click before the test continues.
        idle()
    }
}
