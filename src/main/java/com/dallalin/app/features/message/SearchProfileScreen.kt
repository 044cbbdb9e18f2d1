/*
 * "Nuevo mensaje": a search box over users by name or @handle (two characters or more, debounced
 * by SearchViewModel) and the matching users below it. Tapping a user hands their auth user id to
 * onProfileClick, which opens (or creates) the conversation with them.
 */
package com.dallalin.app.features.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallalin.app.ui.theme.DallaLinColors

/**
 * viewModel() is called without a factory, so SearchViewModel comes from the default factory. The
 * query text lives here, while results and the loading flag come from the view model.
 */
@Composable
fun SearchProfileScreen(
    onBack: () -> Unit,
    onProfileClick: (String) -> Unit,
    viewModel: SearchViewModel = viewModel()
) {
    // remember keeps the typed text only while the screen stays composed.
    var query by remember { mutableStateOf("") }
    val results by viewModel.searchResults.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(DallaLinColors.DarkBackground).statusBarsPadding()) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = SearchProfileScreenLambdas.backArrowIcon)
            // Every keystroke updates the field at once and passes the full text to onQueryChange.
            // The view model applies the minimum length and the debounce, so typing never waits on
            // a search.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; viewModel.onQueryChange(it) },
                placeholder = SearchProfileScreenLambdas.searchPlaceholder,
                leadingIcon = SearchProfileScreenLambdas.searchIcon,
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = DallaLinColors.InputBackground,
                    unfocusedContainerColor = DallaLinColors.InputBackground
                ),
                modifier = Modifier.fillMaxWidth()
            )
        }
        // The bar shows above the list while a search runs, and the previous results stay visible
        // below it.
        if (isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = DallaLinColors.LimeGreen)
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by profile id, so each row keeps its identity as the results change.
            items(results, key = { it.id }) { profile ->
                val name = profile.displayName ?: "Usuario"
                // A profile with no userId hands an empty string to onProfileClick, never null.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onProfileClick(profile.userId.orEmpty()) }
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 46 dp avatar, smaller than the 52 dp used in conversation rows, with the
                    // same initial-letter fallback.
                    ChatAvatar(profile.avatarUrl, name, 46)
                    Spacer(modifier = Modifier.width(12.dp))
                    Column {
                        Text(name, color = Color.White, fontWeight = FontWeight.Bold)
                        // A blank or missing handle drops the second line, so the row shows only
                        // the name.
                        if (!profile.handle.isNullOrBlank()) {
                            Text("@${profile.handle}", color = DallaLinColors.TextSecondary)
                        }
                    }
                }
            }
        }
    }
}
