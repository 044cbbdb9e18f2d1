/*
 * "Buscar" tab: a query field feeding SearchViewModel.onQueryChange and the list of matching
 * profiles (avatar, name, @handle, verified mark, headline, plan). A row hands the profile's
 * user_id to onOpenProfile; loading shows a spinner and a failed search its error text.
 */
package com.dallalin.app.features.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dallalin.app.features.search.data.ProfileDto
import com.dallalin.app.ui.theme.DallaLinColors

/**
 * With no argument, viewModel() supplies the SearchViewModel from the nearest ViewModelStoreOwner,
 * so it outlives recomposition; a caller may pass its own.
 */
@Composable
fun SearchScreen(
    onOpenProfile: (userId: String) -> Unit,
    viewModel: SearchViewModel = viewModel(),
) {
    // Each new ui value triggers a recomposition, and every part of the screen reads from that one
    // value.
    val ui by viewModel.ui.collectAsState()
    Column(Modifier.fillMaxSize().background(DallaLinColors.DarkBackground).padding(16.dp)) {
        // The field shows ui.query, so typed text appears only after onQueryChange puts the new
        // query into ui.
        OutlinedTextField(
            value = ui.query,
            onValueChange = viewModel::onQueryChange,
            placeholder = { Text("Buscar por nombre, usuario o categoría", color = DallaLinColors.TextTertiary) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = DallaLinColors.TextTertiary) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The spinner is placed above the list, so older results stay visible while a search runs.
        if (ui.loading) {
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = DallaLinColors.Blue)
            }
        }
        // The error is shown on its own, so a spinner, an error and results can all appear at
        // once.
        ui.error?.let { Text(it, color = DallaLinColors.Error, modifier = Modifier.padding(top = 12.dp)) }
        LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by id, which LazyColumn requires to be unique within a list, but
            // navigation uses user_id; a profile with a null user_id does nothing when tapped.
            items(ui.results, key = { it.id }) { profile ->
                SearchResultRow(profile, onClick = { profile.user_id?.let(onOpenProfile) })
            }
        }
    }
}

@Composable
private fun SearchResultRow(profile: ProfileDto, onClick: () -> Unit) {
    // The "Usuario" fallback is used for both the label and the initial, so a nameless profile
    // with no avatar shows "U".
    val name = profile.display_name ?: "Usuario"
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(48.dp).clip(CircleShape).background(DallaLinColors.DarkBlue), contentAlignment = Alignment.Center) {
            // A null or blank avatar URL shows the initial on the dark blue circle.
            if (profile.avatar_url.isNullOrBlank()) {
                Text(name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
            } else {
                AsyncImage(model = profile.avatar_url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, color = Color.White, fontWeight = FontWeight.SemiBold)
                // is_verified is nullable, and null is treated as not verified.
                if (profile.is_verified == true) {
                    Icon(Icons.Filled.Verified, contentDescription = "Verificado", tint = DallaLinColors.Blue, modifier = Modifier.padding(start = 4.dp).size(16.dp))
                }
            }
            // The @ is added here in front of the stored handle.
            profile.handle?.let { Text("@$it", color = DallaLinColors.TextSecondary, fontSize = 13.sp) }
            profile.headline?.let { Text(it, color = DallaLinColors.TextSecondary, fontSize = 13.sp) }
        }
        // The plan text sits outside the weighted column, so it keeps its width while a long name
        // or headline shrinks instead.
        profile.plan_type?.let { Text(it, color = DallaLinColors.Yellow, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
    }
}
