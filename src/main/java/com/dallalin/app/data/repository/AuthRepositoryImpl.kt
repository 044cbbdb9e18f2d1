/*
 * Keeps a local SessionCache in step with remote authentication so a user and a live client
 * session can be recovered later. Each sign-in path forwards to the remote source and, on success,
 * saves the returned tokens and user identity to storage. Later reads use that cache first and
 * fall back to, or rebuild, the shared Supabase client's session. Sign-out clears every layer.
 */
package com.dallalin.app.data.repository

import com.dallalin.app.core.notifications.NotificationRepository
import com.dallalin.app.core.session.SessionCache
import com.dallalin.app.core.session.SessionStorage
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.remote.AuthRemoteDataSource
import com.dallalin.app.data.remote.AuthSessionDTO
import com.dallalin.app.domain.model.AuthUser
import com.dallalin.app.domain.repository.AuthRepository
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepositoryImpl(
    private val remote: AuthRemoteDataSource,
    private val storage: SessionStorage
) : AuthRepository {

    override suspend fun signIn(email: String, password: String): Result<AuthSessionDTO> {
        val result = remote.signIn(email, password)
        // On failure nothing is stored and the failed Result is returned unchanged.
        if (result.isSuccess) {
            val session = result.getOrThrow()
            storage.save(
                SessionCache(
                    accessToken = session.accessToken,
                    refreshToken = session.refreshToken,
                    email = session.user.email,
                    userId = session.user.id
                )
            )
        }
        return result
    }

    override suspend fun signUp(
        email: String,
        password: String,
        metadata: Map<String, String>
    ): Result<AuthSessionDTO> {
        val result = remote.signUp(email, password, metadata)
        if (result.isSuccess) {
            val session = result.getOrThrow()
            // A successful sign-up may carry an empty access token; it is never cached, so
            // restoreSessionIfPossible never imports it.
            if (session.accessToken.isNotEmpty()) {
                storage.save(
                    SessionCache(
                        accessToken = session.accessToken,
                        refreshToken = session.refreshToken,
                        email = session.user.email,
                        userId = session.user.id
                    )
                )
            }
        }
        return result
    }

    override suspend fun signInWithGoogle(): Result<AuthSessionDTO?> {
        val result = remote.signInWithGoogle()
        if (result.isSuccess) {
            // getOrNull is used here, so a successful but null session simply skips saving.
            val session = result.getOrNull()
            if (session != null) {
                storage.save(
                    SessionCache(
                        accessToken = session.accessToken,
                        refreshToken = session.refreshToken,
                        email = session.user.email,
                        userId = session.user.id
                    )
                )
            }
        }
        return result
    }

    override suspend fun getCachedUser(): AuthUser? {
        val stored = storage.read()
        if (stored != null) {
            // A cached entry wins over the client's user, and the third field is always null from
            // this method.
            return AuthUser(stored.userId, stored.email, null)
        }

        val current = SupabaseProvider.client.auth.currentUserOrNull() ?: return null
        return AuthUser(current.id, current.email.orEmpty(), null)
    }

    override suspend fun restoreSessionIfPossible(): Boolean {
        // Waits for the client to finish its own startup before its session is checked; any
        // failure is ignored and restoring continues.
        runCatching { SupabaseProvider.client.auth.awaitInitialization() }

        val stored = storage.read() ?: return false
        var currentSession = runCatching { SupabaseProvider.client.auth.currentSessionOrNull() }.getOrNull()
        if (currentSession == null) {
            // No live session: try to rebuild one from the cached tokens
            val imported = runCatching {
                SupabaseProvider.client.auth.importSession(
                    UserSession(
                        accessToken = stored.accessToken,
                        refreshToken = stored.refreshToken,
                        expiresIn = 3_600L,
                        tokenType = "Bearer",
                        user = null
                    )
                )
                true
            }.getOrElse { false }
            // The session is read again after import instead of trusting the import alone.
            if (imported) {
                currentSession = runCatching { SupabaseProvider.client.auth.currentSessionOrNull() }.getOrNull()
            }
        }
        if (currentSession != null) {
            return true
        }

        // Reached only when neither a live nor an imported session exists, so a stale cache is
        // dropped and getCachedUser then falls back to the client.
        storage.clear()
        return false
    }

    override suspend fun signOut() {
        // Device unregistration runs first and is not wrapped, so an exception there skips the
        // rest. The client and remote sign-outs are wrapped, so their failures never undo the
        // cleared cache.
        withContext(Dispatchers.IO) {
            NotificationRepository().unregisterCurrentDevice()
            storage.clear()
            runCatching { remote.signOut() }
            runCatching { SupabaseProvider.client.auth.clearSession() }
        }
    }
}
