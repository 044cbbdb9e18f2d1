/*
 * Declares the suspend auth operations a remote backend must supply; sign-in and sign-up report
 * outcomes as Result, while signOut may throw RestException.
 */
package com.dallalin.app.data.remote

import io.github.jan.supabase.exceptions.RestException

interface AuthRemoteDataSource {
    suspend fun signIn(email: String, password: String): Result<AuthSessionDTO>
    suspend fun signUp(email: String, password: String, metadata: Map<String, String>): Result<AuthSessionDTO>
    suspend fun signInWithGoogle(): Result<AuthSessionDTO?>
    @Throws(RestException::class)
    suspend fun signOut()
}
