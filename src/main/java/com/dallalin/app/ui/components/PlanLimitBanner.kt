/*
 * A slim banner telling the user what their plan limits, with one action that leads to the plans
 * screen.
 */
package com.dallalin.app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallalin.app.ui.theme.DallaLinColors

/**
 * The banner keeps no state. The caller supplies the message and decides what the action does, and
 * the button label stays "Mejorar plan" whatever the message says.
 */
@Composable
fun PlanLimitBanner(
    message: String,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first and fillMaxWidth is added after it, so the banner spans
    // all the width it is given.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = DallaLinColors.CardBackgroundDark.copy(alpha = 0.92f)
    ) {
        // Start padding is larger than end padding because the TextButton at the end brings its
        // own inner padding.
        Row(
            modifier = Modifier.padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the message the width the button leaves. A long message therefore
            // wraps instead of pushing the button out of the row.
            Text(message, color = Color.White, fontSize = 12.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onActionClick) {
                Text("Mejorar plan", color = DallaLinColors.Yellow, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
