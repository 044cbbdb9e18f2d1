/*
 * Reloads the header's display name and avatar URL for one user from the profiles table into
 * Compose states the caller owns. If the query fails, a warning is logged and both states keep
 * their current values.
 */
package com.dallalin.app.core.navigation

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dallalin.app.core.supabase.SupabaseProvider
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

internal class ProfileHeaderReloader(
  private val currentUserId: String,
  private val displayName: MutableState<String>,
  private val avatarUrl: MutableState<String>,
) {
  suspend operator fun invoke() {
    try {
      val refreshed = SupabaseProvider.client.from("profiles").select(Columns.ALL) {
        filter {
          eq("user_id", currentUserId)
        }
      }.decodeList<ProfileInfo>().firstOrNull()
      if (refreshed != null) {
        // A null column keeps the value already shown instead of clearing it.
        displayName.value = refreshed.display_name ?: displayName.value
        avatarUrl.value = refreshed.avatar_url ?: avatarUrl.value
      }
    } catch (e: Exception) {
      Log.w("AppNavGraph", "Error reloading profile for header: ${e.message}")
    }
  }
}
