/*
 * Shows a "complete profile" form that collects a display name and a handle, with all of its
 * values coming from CompleteProfileViewModel's state flow. Each text field shows the value from
 * state and sends every edit back through the view model's change handlers. The screen therefore
 * shows only what the view model writes back into state. The submit button hands onCompleteSuccess
 * to completeProfile and leaves it to the view model to call it. While state.loading is true, both
 * fields and the button are disabled and a spinner replaces the label; any non-null state.error is
 * shown under the fields.
 */
package com.dallalin.app.features.CreateUser

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallalin.app.ui.components.responsiveHorizontalPadding

/**
 * File-private palette shared by the background gradient, the card, the inputs and the button, so
 * every part of the screen uses the same colours.
 */
private val DallaLinNavy = Color(0xFF1E2945)
private val DallaLinDarkNavy = Color(0xFF0F1729)
private val DallaLinBlue = Color(0xFF5AB4E8)
private val DallaLinInputBg = Color(0xFF1A2234)
private val DallaLinTextGray = Color(0xFFB8C1D9)

/**
 * The viewModel() default gives a lifecycle-scoped instance when the caller passes none, and
 * callers can pass their own instance in its place.
 */
@Composable
fun CompleteProfileScreen(
    onCompleteSuccess: () -> Unit,
    viewModel: CompleteProfileViewModel = viewModel(),
) {
    // Collecting the flow as Compose state means each new state the view model emits recomposes
    // the screen, so field text, loading and error always match the latest emission.
    val state by viewModel.state.collectAsState()
    val horizontalPadding = responsiveHorizontalPadding()

    // The gradient is drawn before safeDrawingPadding in the modifier chain, so it fills the whole
    // screen under the system bars while the content is inset from them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(DallaLinDarkNavy, DallaLinNavy),
                ),
            )
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // widthIn(max = 560.dp) comes before fillMaxWidth, so on a phone the form takes the full
        // width and on a wide screen it is capped and centred. imePadding sits inside
        // verticalScroll, so the keyboard height is added to the scrollable content and the lower
        // fields and button can be scrolled above the keyboard.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .align(Alignment.Center)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = horizontalPadding, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Casi listo",
                style = MaterialTheme.typography.headlineMedium.copy(
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = "Completa tu información para continuar",
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = DallaLinTextGray,
                    fontSize = 15.sp,
                ),
            )

            Spacer(Modifier.height(32.dp))

            // The card is 70% opaque, so the gradient behind it stays faintly visible.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                color = DallaLinNavy.copy(alpha = 0.7f),
            ) {
                Column(
                    modifier = Modifier.padding(28.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Nombre para mostrar",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    Spacer(Modifier.height(8.dp))
                    // This is a controlled field: typed text reaches the screen only after
                    // onDisplayNameChange updates state. Disabling it while loading stops edits to
                    // the values being submitted.
                    OutlinedTextField(
                        value = state.displayName,
                        onValueChange = viewModel::onDisplayNameChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.loading,
                        placeholder = { Text("Tu nombre", color = DallaLinTextGray) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = DallaLinInputBg,
                            unfocusedContainerColor = DallaLinInputBg,
                            focusedBorderColor = DallaLinBlue,
                            unfocusedBorderColor = Color.Transparent,
                        ),
                    )

                    Spacer(Modifier.height(20.dp))

                    Text(
                        text = "Nombre de usuario",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    Spacer(Modifier.height(8.dp))
                    // The "@" prefix is decoration only and is never part of state.handle, so the
                    // handle length checked below does not include it.
                    OutlinedTextField(
                        value = state.handle,
                        onValueChange = viewModel::onHandleChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.loading,
                        placeholder = { Text("usuario", color = DallaLinTextGray) },
                        prefix = { Text("@", color = DallaLinBlue) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = DallaLinInputBg,
                            unfocusedContainerColor = DallaLinInputBg,
                            focusedBorderColor = DallaLinBlue,
                            unfocusedBorderColor = Color.Transparent,
                        ),
                    )

                    // The spacer lives inside the let block, so no gap is left when there is no
                    // error.
                    state.error?.let {
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = it,
                            modifier = Modifier.padding(horizontal = 4.dp),
                            color = Color(0xFFFF5252),
                            fontSize = 13.sp,
                        )
                    }

                    Spacer(Modifier.height(32.dp))

                    // The button is enabled only when nothing is loading, the handle has at least
                    // 3 characters as typed (no trimming) and the display name is not blank. For
                    // example, handle "ab" keeps it disabled. Handle "abc" with display name "  "
                    // also keeps it disabled, since that name is blank. Handle "abc" with display
                    // name "Ana" enables it.
                    Button(
                        onClick = { viewModel.completeProfile(onCompleteSuccess) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        enabled = !state.loading &&
                            state.handle.length >= 3 &&
                            state.displayName.isNotBlank(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DallaLinBlue,
                            disabledContainerColor = DallaLinBlue.copy(alpha = 0.5f),
                        ),
                    ) {
                        // The spinner shows while the button is disabled for loading, so repeated
                        // taps cannot start a second submission.
                        if (state.loading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(
                                text = "Finalizar",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }
}
