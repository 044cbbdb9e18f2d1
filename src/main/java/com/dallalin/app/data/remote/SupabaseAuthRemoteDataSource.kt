/*
 * Implements the remote auth contract on the shared Supabase client taken from SupabaseProvider.
 * Each call signs in or up through the client's auth plugin, then reads the client's current
 * session and user to build an AuthSessionDTO, so the DTO reflects state held by the shared client
 * rather than only what the call returned. Failures come back as Result.failure, except in
 * signOut, which throws.
 */
package com.dallalin.app.data.remote

import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.domain.model.AuthUser
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SupabaseAuthRemoteDataSource : AuthRemoteDataSource {

    override suspend fun signIn(email: String, password: String): Result<AuthSessionDTO> {
        // runCatching turns any thrown exception, including the error() calls below, into
        // Result.failure.
        return runCatching {
            val client = SupabaseProvider.client
            client.auth.signInWith(Email) {
                this.email = email
                this.password = password
            }

            // The session and user are read only after signInWith returns; if either is missing,
            // error() throws an IllegalStateException that ends up as a failure.
            val session = client.auth.currentSessionOrNull()
                ?: error("No se pudo obtener la sesión tras el login")

            val userInfo = client.auth.currentUserOrNull()
                ?: error("No se pudo obtener el usuario tras el login")

            // The email falls back to the address the user typed when the user record has none;
            // displayName is read from the display_name metadata key and is null when that key is
            // absent.
            AuthSessionDTO(
                user = AuthUser(
                    id = userInfo.id,
                    email = userInfo.email ?: email,
                    displayName = userInfo.userMetadata?.get("display_name")?.jsonPrimitive?.content
                ),
                accessToken = session.accessToken,
                refreshToken = session.refreshToken
            )
        }
    }

    override suspend fun signUp(
        email: String,
        password: String,
        metadata: Map<String, String>
    ): Result<AuthSessionDTO> {
        return runCatching {
            val client = SupabaseProvider.client
            // signUpWith returns null when the account is confirmed at once and its session
            // imported; the user then comes from that session. Each metadata entry is sent as a
            // string field of the user's data object, so a key such as display_name is stored with
            // the account.
            val userInfo = client.auth.signUpWith(Email) {
                this.email = email
                this.password = password
                data = buildJsonObject {
                    metadata.forEach { (key, value) ->
                        put(key, value)
                    }
                }
            } ?: client.auth.currentUserOrNull() ?: error("No se pudo obtener información del usuario registrado")

            // The session may be null after sign-up; both tokens then become empty strings, so
            // callers cannot assume the tokens are non-empty.
            val session = client.auth.currentSessionOrNull()

            // displayName comes from the metadata map passed in, not from the server's user
            // record.
            AuthSessionDTO(
                user = AuthUser(
                    id = userInfo.id,
                    email = userInfo.email ?: email,
                    displayName = metadata["display_name"]
                ),
                accessToken = session?.accessToken ?: "",
                refreshToken = session?.refreshToken ?: ""
            )
        }
    }

    /**
     * Inicia el inicio de sesión con Google de Supabase.
     *
     * Devuelve `Result.success(null)` cuando, tras `signInWith(Google)`,
     * todavía no hay sesión o usuario actual disponibles.
     */
    override suspend fun signInWithGoogle(): Result<AuthSessionDTO?> {
        return runCatching {
            val client = SupabaseProvider.client
            client.auth.signInWith(Google)

            // Si ya hay sesión tras signInWith(Google), se construye el DTO
            // con el usuario actual.
            val session = client.auth.currentSessionOrNull()
            if (session != null) {
                val userInfo = client.auth.currentUserOrNull()
                // A session without a current user also yields Result.success(null). The email
                // falls back to an empty string because there is no typed address to use.
                userInfo?.let {
                    AuthSessionDTO(
                        user = AuthUser(
                            id = it.id,
                            email = it.email ?: "",
                            displayName = it.userMetadata?.get("display_name")?.jsonPrimitive?.content
                        ),
                        accessToken = session.accessToken,
                        refreshToken = session.refreshToken
                    )
                }
            } else {
                null // Aún no hay sesión disponible
            }
        }
    }

    /**
     * The call is not wrapped in Result, so any exception from the client's signOut reaches the
     * caller directly.
     */
    @Throws(RestException::class)
    override suspend fun signOut() {
        SupabaseProvider.client.auth.signOut()
    }
}
