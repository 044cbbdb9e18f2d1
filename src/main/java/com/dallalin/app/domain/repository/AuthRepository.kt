/*
 * Declares the domain's authentication calls; sign-in and sign-up return the session, or the
 * failure, wrapped in a Result.
 */
package com.dallalin.app.domain.repository

import com.dallalin.app.data.remote.AuthSessionDTO
import com.dallalin.app.domain.model.AuthUser

/**
 * Contrato de autenticación que la capa de dominio expone.
 */
interface AuthRepository {
    suspend fun signIn(email: String, password: String): Result<AuthSessionDTO>
    suspend fun signInWithGoogle(): Result<AuthSessionDTO?>
    suspend fun signUp(email: String, password: String, metadata: Map<String, String>): Result<AuthSessionDTO>
    suspend fun signOut()
    /**
     * Gives only a Boolean, so callers learn whether a session came back but not why.
     */
    suspend fun restoreSessionIfPossible(): Boolean
    suspend fun getCachedUser(): AuthUser?
}
