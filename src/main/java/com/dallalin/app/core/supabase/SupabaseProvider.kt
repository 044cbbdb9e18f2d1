/*
 * Builds one shared Supabase client from string resources on the first init call and hands it out
 * through getters that throw until then. init must run before client or appContext is read. Later
 * init calls leave the client alone and only replace the stored application context.
 */
package com.dallalin.app.core.supabase

import com.dallalin.app.R
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.ExternalAuthAction
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import io.ktor.client.plugins.HttpTimeout

object SupabaseProvider {

    private var _client: SupabaseClient? = null
    private var _appContext: android.content.Context? = null

    fun init(context: android.content.Context) {
        // This runs before the early return, so every call replaces the context even when the
        // client already exists.
        _appContext = context.applicationContext
        if (_client != null) return // ya inicializado
        val url = context.getString(R.string.supabase_url)
        val key = context.getString(R.string.supabase_anon_key)
        _client = io.github.jan.supabase.createSupabaseClient(
            supabaseUrl = url,
            supabaseKey = key
        ) {
            install(Auth) {
                // Scheme + host del deeplink de retorno:
                // com.dallalin.app://login-callback
                scheme = "com.dallalin.app"
                host = "login-callback"
                // Sign-in through an external provider opens in custom tabs and comes back through
                // the deeplink set above.
                defaultExternalAuthAction = ExternalAuthAction.CustomTabs()
            }
            install(Postgrest)
            install(Storage)
            install(Realtime)
            httpConfig {
                // All three limits are 15 seconds and apply to every HTTP request the client
                // makes.
                install(HttpTimeout) {
                    requestTimeoutMillis = 15_000
                    connectTimeoutMillis = 15_000
                    socketTimeoutMillis  = 15_000
                }
            }
        }
    }

    val client: SupabaseClient
        get() = _client
            ?: throw IllegalArgumentException("Llama SupabaseProvider.init(context) primero.")

    val appContext: android.content.Context
        get() = _appContext
            ?: throw IllegalArgumentException("Llama SupabaseProvider.init(context) primero.")
}
