/*
 * Reads the client from SupabaseProvider on every access, so SupabaseProvider.init must run first.
 */
package com.dallalin.app.core.supabase

import io.github.jan.supabase.SupabaseClient

/**
 * Puente de acceso global al cliente Supabase.
 */
object SupabaseManager {
    val client: SupabaseClient get() = SupabaseProvider.client
}
