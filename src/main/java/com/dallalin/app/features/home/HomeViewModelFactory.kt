/*
 * Builds the HomeViewModel with the auth use cases from AppModule and the application context.
 */
package com.dallalin.app.features.home

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dallalin.app.core.di.AppModule

class HomeViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        HomeViewModel(AppModule.provideAuthUseCases(context.applicationContext), context.applicationContext) as T
}
