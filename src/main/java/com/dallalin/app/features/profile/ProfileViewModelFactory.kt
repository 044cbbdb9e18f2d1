/*
 * Builds ProfileViewModel from the use-case bundles that AppModule provides.
 */
package com.dallalin.app.features.profile

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dallalin.app.core.di.AppModule

/**
 * Ignores modelClass and always returns a new ProfileViewModel, so it must only serve requests for
 * that class; any other type fails where the result is used.
 */
class ProfileViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    /**
     * The unchecked cast is needed because the built object is not known to be a T; context
     * reaches only the auth use cases.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ProfileViewModel(
        authUseCases = AppModule.provideAuthUseCases(context),
        profileUseCases = AppModule.provideProfileUseCases(),
        ratingUseCases = AppModule.provideRatingUseCases()
    ) as T
}
