/*
 * Builds the RadarViewModel for one radar screen from the profile, display name and scan type the
 * screen was opened with.
 */
package com.dallalin.app.features.radar

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dallalin.app.features.home.ScanType

class RadarViewModelFactory(
    private val profileId: String,
    private val displayName: String,
    private val scanType: ScanType,
    private val context: Context
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        RadarViewModel(profileId, displayName, scanType, context.applicationContext) as T
}
