/*
 * The "Radar" tab. It renders HomeState (counters, the visibility switch that turns the combined
 * GPS + Bluetooth radar on and off, the GPS and Bluetooth radar entries, the people detected
 * nearby, errors and the incognito notice) and answers the view model's requests: the permission
 * disclaimer, the system permission request, the Bluetooth enable prompt and the location
 * settings. A radar pick navigates to the GPS or Bluetooth radar route of the greeted profile.
 */
package com.dallalin.app.features.home

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallalin.app.core.navigation.Routes
import com.dallalin.app.ui.theme.DallaLinColors
import kotlinx.coroutines.delay

/**
 * The default view model comes from HomeViewModelFactory, built with the current context; a caller
 * can pass its own instance instead. onNavigate receives a complete route string built by Routes,
 * and this screen never navigates by itself.
 */
@Composable
fun HomeScreen(
    onNavigate: (String) -> Unit,
    viewModel: HomeViewModel = viewModel(factory = HomeViewModelFactory(LocalContext.current))
) {
    val context = LocalContext.current
    // Every view model flow is collected as Compose state. A change recomposes the screen and
    // restarts the LaunchedEffect keyed on that value below, so these flags are the only link
    // between the view model and the system dialogs.
    val state by viewModel.state.collectAsState()
    val permissionsToRequest by viewModel.permissionsToRequest.collectAsState()
    val enableBluetoothRequest by viewModel.enableBluetoothRequest.collectAsState()
    val enableGPSRequest by viewModel.enableGPSRequest.collectAsState()
    val navigateToRadar by viewModel.navigateToRadar.collectAsState()

    // The map of each permission to its granted flag goes straight to the view model, which
    // decides what happens next. The launcher is created on every composition, before any effect
    // can launch it.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.onPermissionsResult(it)
    }
    val bluetoothLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only RESULT_OK counts as enabled, so a cancelled prompt or any other code reports false.
        viewModel.onBluetoothEnabled(it.resultCode == android.app.Activity.RESULT_OK)
    }
    // The location settings screen gives no result code, so the provider state is read on return.
    val gpsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The service is read when the settings screen returns, so the answer reflects whatever
        // the user changed there. The compat helper gives the overall location on/off state across
        // API levels.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        viewModel.onGPSEnabled(LocationManagerCompat.isLocationEnabled(lm))
    }

    // Keyed on Unit, so the user loads once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadUser() }
    // This restarts whenever the requested list changes. An empty list means no request is
    // pending, so nothing launches.
    LaunchedEffect(permissionsToRequest) {
        if (permissionsToRequest.isNotEmpty()) permissionLauncher.launch(permissionsToRequest.toTypedArray())
    }
    LaunchedEffect(enableBluetoothRequest) {
        // The prompt opens only when the flag turns true. Because the effect restarts only on a
        // key change, the flag must go back to false before another prompt can open.
        if (enableBluetoothRequest) bluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }
    LaunchedEffect(enableGPSRequest) {
        // This opens the system location settings screen, and its return is handled by gpsLauncher
        // above.
        if (enableGPSRequest) gpsLauncher.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
    LaunchedEffect(navigateToRadar) {
        // A null type means no navigation is pending, so the effect ends at once.
        val type = navigateToRadar ?: return@LaunchedEffect
        // Any ScanType other than GPS takes the Bluetooth route. Both routes carry the greeting id
        // and name read from the current state.
        onNavigate(
            if (type == ScanType.GPS) Routes.radarGPS(state.greetingId, state.greetingName)
            else Routes.radarBluetooth(state.greetingId, state.greetingName)
        )
        // This runs after onNavigate returns, so the view model learns that the pending radar type
        // was used and can clear it.
        viewModel.onNavigatedToRadar()
    }
    // Keyed on the message itself, so a new message restarts the 4-second timer. If a tap clears
    // the message early, the effect restarts with null and does nothing.
    LaunchedEffect(state.incognitoInfoMessage) {
        if (state.incognitoInfoMessage != null) {
            delay(4000)
            viewModel.clearIncognitoInfoMessage()
        }
    }

    // The dialog exists only while this flag is set. A tap outside and the cancel button both call
    // cancelPermissionRequest; confirm calls confirmPermissionRequest.
    if (state.showPermissionDesclaimer) {
        AlertDialog(
            onDismissRequest = viewModel::cancelPermissionRequest,
            title = HomeScreenLambdas.permissionsTitle,
            text = {
                Text(
                    "Para encontrar personas cercanas, DallaLin necesita acceso a tu ubicación y a Bluetooth.",
                    color = DallaLinColors.TextSecondary
                )
            },
            confirmButton = { TextButton(onClick = viewModel::confirmPermissionRequest, content = HomeScreenLambdas.grantPermissionsText) },
            dismissButton = { TextButton(onClick = viewModel::cancelPermissionRequest, content = HomeScreenLambdas.cancelText) },
            containerColor = DallaLinColors.CardBackground
        )
    }

    // The column scrolls so the stats, switch, error card, buttons and the whole nearby list fit
    // any screen height. The nearby list below is a plain forEach, so every detected device is
    // composed at once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A weight of 1f on each stat gives the three equal thirds of the row.
            HomeStat("Conexiones", state.connectionsCount.toString(), Modifier.weight(1f))
            HomeStat("Mensajes", state.messagesCount.toString(), Modifier.weight(1f))
            // The rating is shown with one decimal, so 4.25 shows as 4.3. String.format uses the
            // default locale, so a Spanish locale prints 4,3 instead.
            HomeStat("Valoración", String.format("%.1f", state.averageRating), Modifier.weight(1f))
        }

        HomeCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Visible en el radar", color = Color.White, fontWeight = FontWeight.Bold)
                    Text(
                        when {
                            state.isIncognito -> "Modo incógnito"
                            state.isScanning -> "Buscando personas cercanas..."
                            state.isVisibilitySwitchChecked -> "Radar activo"
                            else -> "Radar apagado"
                        },
                        color = DallaLinColors.TextSecondary,
                        fontSize = 12.sp
                    )
                }
                // The new checked value is ignored and every change just calls toggleRadar. The
                // switch moves only when the view model updates isVisibilitySwitchChecked.
                Switch(checked = state.isVisibilitySwitchChecked, onCheckedChange = { viewModel.toggleRadar() })
            }
        }

        // Tapping the notice hides it at once instead of waiting for the timer.
        state.incognitoInfoMessage?.let {
            Text(it, color = DallaLinColors.Yellow, fontSize = 13.sp, modifier = Modifier.clickable { viewModel.clearIncognitoInfoMessage() })
        }

        // The error text itself goes to retryErrorAction, so the view model picks the retry from
        // the message. Tapping the text only clears it.
        state.scanError?.let { error ->
            HomeCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(error, color = Color(0xFFFF9A9A), fontSize = 13.sp, modifier = Modifier.weight(1f).clickable { viewModel.clearError() })
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0x33FF5A60),
                        modifier = Modifier.clickable { viewModel.retryErrorAction(error) },
                        content = HomeScreenLambdas.activateText
                    )
                }
            }
        }

        // Both radar buttons share one enabled flag, so they are always enabled or disabled
        // together.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = viewModel::onGPSSelected,
                enabled = state.areDetectionMethodsEnabled,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = DallaLinColors.SkyBlue)
            ) { Text("Radar GPS") }
            Button(
                onClick = viewModel::onBluetoothSelected,
                enabled = state.areDetectionMethodsEnabled,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = DallaLinColors.LimeGreen)
            ) { Text("Radar Bluetooth", color = Color.Black) }
        }

        // The heading count is the list size, so it always matches the number of cards rendered
        // below.
        Text("Personas cercanas (${state.detectedDevices.size})", color = Color.White, fontWeight = FontWeight.Bold)
        state.detectedDevices.forEach { device ->
            HomeCard {
                Text(device.name, color = Color.White, fontWeight = FontWeight.SemiBold)
                // listOfNotNull drops a missing profession or distance. toInt truncates the
                // distance, so 12.9 shows as "12 m". For example, profession Chef, distance 12.9
                // and a type named GPS give "Chef · 12 m · GPS".
                Text(
                    listOfNotNull(device.profession, device.distance?.let { "${it.toInt()} m" }, device.type.name).joinToString(" · "),
                    color = DallaLinColors.TextSecondary,
                    fontSize = 12.sp
                )
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * The value is drawn large above its smaller label, and the caller's modifier carries the row
 * weight.
 */
@Composable
private fun HomeStat(label: String, value: String, modifier: Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = DallaLinColors.CardBackground) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(label, color = DallaLinColors.TextSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * A full-width card that stacks its content in a Column, so several Texts passed in sit one under
 * another.
 */
@Composable
private fun HomeCard(content: @Composable () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = DallaLinColors.CardBackground) {
        Column(Modifier.padding(14.dp)) { content() }
    }
}
