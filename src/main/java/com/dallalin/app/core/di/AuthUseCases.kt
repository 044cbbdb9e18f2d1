/*
 * Bundles the six authentication use cases into one object; AppModule.provideAuthUseCases fills
 * every field with use cases that share a single AuthRepositoryImpl.
 */
package com.dallalin.app.core.di

import com.dallalin.app.domain.usecase.GetCachedUserUseCase
import com.dallalin.app.domain.usecase.RestoreSessionUseCase
import com.dallalin.app.domain.usecase.SignInUseCase
import com.dallalin.app.domain.usecase.SignInWithGoogleUseCase
import com.dallalin.app.domain.usecase.SignOutUseCase
import com.dallalin.app.domain.usecase.SignUpUseCase

data class AuthUseCases(
    val signIn: SignInUseCase,
    val signInWithGoogle: SignInWithGoogleUseCase,
    val signUp: SignUpUseCase,
    val getCachedUser: GetCachedUserUseCase,
    val restoreSession: RestoreSessionUseCase,
    val signOut: SignOutUseCase
)
