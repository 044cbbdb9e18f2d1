/*
 * Immutable snapshot of the search screen, replaced through copy by the view model.
 */
package com.dallalin.app.features.search

import com.dallalin.app.features.search.data.ProfileDto

data class SearchUiState(
    val query: String = "",
    val loading: Boolean = false,
    val results: List<ProfileDto> = emptyList(),
    val error: String? = null
)
