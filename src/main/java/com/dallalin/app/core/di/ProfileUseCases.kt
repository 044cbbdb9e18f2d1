/*
 * Groups the profile read and update use cases, which AppModule builds around one
 * ProfileRepositoryImpl.
 */
package com.dallalin.app.core.di

import com.dallalin.app.domain.usecase.GetUserProfileUseCase
import com.dallalin.app.domain.usecase.UpdateUserProfileUseCase

data class ProfileUseCases(
    val getUserProfile: GetUserProfileUseCase,
    val updateProfile: UpdateUserProfileUseCase
)
