/*
 * Renders a connect control whose look and action depend on the connection status held in a
 * ConnectionViewModel. It collects the view model's state and asks the view model to check the
 * status whenever either profile id changes. It then maps the status string to one of four
 * controls: a button that sends a request, an outlined button that cancels it, a green "connected"
 * badge, or a retry button that sends again. The shared loading flag disables every clickable
 * variant while a call is in flight.
 */
package com.dallalin.app.features.connections

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dallalin.app.ui.theme.DallaLinColors

@Composable
fun ConnectButton(
    myProfileId: String,
    targetProfileId: String,
    modifier: Modifier = Modifier,
    viewModel: ConnectionViewModel = viewModel()
) {
    // Collecting as state recomposes this control on each emission, so a status change after
    // sendRequest or cancelRequest swaps the variant shown.
    val state by viewModel.state.collectAsState()

    // Keyed on both ids, the check reruns only when that pair changes, not on every recomposition;
    // a key change cancels and restarts the effect.
    LaunchedEffect(myProfileId, targetProfileId) {
        viewModel.checkConnectionStatus(myProfileId, targetProfileId)
    }

    // A status other than the four strings below matches no branch, so nothing is drawn.
    when (state.connectionStatus) {
        "NONE" -> {
            Button(
                onClick = { viewModel.sendRequest(myProfileId, targetProfileId) },
                modifier = modifier,
                enabled = !state.isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = DallaLinColors.Blue),
                shape = RoundedCornerShape(12.dp)
            ) {
                // Only this branch swaps its label for a spinner; the pending and retry variants
                // just disable while loading.
                if (state.isLoading) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("+ Conectar")
                }
            }
        }
        "PENDING" -> {
            // Clicking while pending cancels the outgoing request from myProfileId to
            // targetProfileId.
            OutlinedButton(
                onClick = { viewModel.cancelRequest(myProfileId, targetProfileId) },
                modifier = modifier,
                enabled = !state.isLoading,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("⏳ Pendiente")
            }
        }
        "ACCEPTED" -> {
            // ACCEPTED renders a non-clickable surface, so no action is offered once connected.
            Surface(
                modifier = modifier,
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF4CAF50).copy(alpha = 0.2f)
            ) {
                Text(
                    text = "✅ Conectado",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    fontSize = 13.sp,
                    color = Color(0xFF4CAF50),
                    textAlign = TextAlign.Center
                )
            }
        }
        "REJECTED" -> {
            // A rejected request is resent with the same sendRequest call as the NONE branch.
            Button(
                onClick = { viewModel.sendRequest(myProfileId, targetProfileId) },
                modifier = modifier,
                enabled = !state.isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = DallaLinColors.Blue),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("🔄 Reintentar")
            }
        }
    }
}
