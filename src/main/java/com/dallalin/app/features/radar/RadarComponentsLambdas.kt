/*
 * Holds reusable composable slot lambdas for the radar screen: search, back, cancel and close
 * icons, a search placeholder, and three sizes of chat button content. Each is a val on one
 * object, so the lambda is built once and the same instance is passed on every recomposition.
 */
package com.dallalin.app.features.radar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal, so the radar composables in this package can use these lambdas.
 */
internal object RadarComponentsLambdas {
    val searchIconContent: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = "Buscar", tint = Color.White)
    }

    /**
     * The RowScope receiver means it can only be invoked from a Row-scoped slot, such as a
     * Button's content; the icon has a null description because the Chat text beside it already
     * labels it.
     */
    val chatButtonContent12: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Chat,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = Color.Black
        )
        Spacer(modifier = Modifier.width(2.dp))
        Text("Chat", color = Color.Black, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Larger variant: 15 dp icon, 4 dp gap, 11 sp bold text.
     */
    val chatButtonContent15: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Chat,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = Color.Black
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Chat", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Largest variant: 16 dp icon, 6 dp gap and 12 sp text, but unlike the smaller two the label
     * is not bold.
     */
    val chatButtonContent16: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Chat,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.Black
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Chat", color = Color.Black, fontSize = 12.sp)
    }

    val backIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Atrás",
            tint = Color.White
        )
    }

    val clearTextIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Limpiar texto", tint = Color.White)
    }

    /**
     * Half-alpha white dims the hint text.
     */
    val searchPlaceholderText: @Composable () -> Unit = {
        Text("Buscar por nombre o profesión...", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
    }

    /**
     * Same arrow as backIconContent but with a different description, so screen readers announce
     * cancelling the search rather than going back.
     */
    val cancelSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Cancelar búsqueda",
            tint = Color.White
        )
    }

    /**
     * The 15 dp size and 0.82 alpha make this close icon smaller and dimmer than the default-sized
     * icons above.
     */
    val closeIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cerrar",
            modifier = Modifier.size(15.dp),
            tint = Color.White.copy(alpha = 0.82f)
        )
    }
}
