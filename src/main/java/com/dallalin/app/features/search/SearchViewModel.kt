/*
 * Keeps search screen state in a StateFlow and turns query edits into debounced profile searches.
 * Each edit cancels the coroutine held in job and starts one that waits 350 ms before calling
 * repo.searchProfiles, then writes results, loading or error back into the state.
 */
package com.dallalin.app.features.search

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dallalin.app.features.search.data.SearchRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SearchViewModel(
    private val repo: SearchRepository = SearchRepository()
) : ViewModel() {

    /**
     * Runs once on creation, only logging the size of testGetAny's list or its failure; UI state
     * is untouched.
     */
    init {
        viewModelScope.launch {
            try {
                val list = repo.testGetAny()
                Log.d("SearchVM", "TEST profiles size = ${list.size}")
            } catch (e: Throwable) {
                Log.e("SearchVM", "TEST failed: ${e.message}", e)
            }
        }
    }

    private val _ui = MutableStateFlow(SearchUiState())
    val ui: StateFlow<SearchUiState> = _ui

    private var didTest = false

    fun onQueryChange(value: String) {
        _ui.update { it.copy(query = value, error = null) }

        // debounce 350 мс
        job?.cancel()
        // Typing "a" then "ab" within 350 ms cancels the "a" search, so only "ab" runs.
        job = viewModelScope.launch {
            delay(350)
            // Trimming affects only the request: "  ab " is searched as "ab" while query keeps the
            // spaces.
            val q = value.trim()
            if (q.isBlank()) {
                _ui.update { it.copy(results = emptyList(), loading = false) }
                return@launch
            }
            if (q.length < MIN_QUERY_LENGTH) {
                _ui.update { it.copy(results = emptyList(), loading = false) }
                return@launch
            }

            _ui.update { it.copy(loading = true, error = null) }
            try {
                val list = repo.searchProfiles(q)
                _ui.update { it.copy(results = list, loading = false) }
            } catch (e: CancellationException) {
                // A newer edit cancelled this search; its own search sets the state.
                throw e
            } catch (e: Throwable) {
                Log.e("SearchVM", "Search failed: ${e.message}", e)
                _ui.update {
                    it.copy(
                        loading = false,
                        error = e.message ?: "Error",
                        results = emptyList()
                    )
                }
            }
        }
    }

    private var job: Job? = null

    private val MIN_QUERY_LENGTH = 1
}
