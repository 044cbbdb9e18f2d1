/*
 * Debounces profile searches driven by query changes and exposes the results and a loading flag as
 * read-only StateFlows. Each change cancels the pending search job, so a newer query replaces an
 * older one that has not finished.
 */
package com.dallalin.app.features.message

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dallalin.app.data.dto.ProfileDTO
import com.dallalin.app.data.repository.ChatRepository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SearchViewModel(private val repository: ChatRepository = ChatRepository()) : ViewModel() {
    private val _searchResults = MutableStateFlow<List<ProfileDTO>>(emptyList())
    val searchResults: StateFlow<List<ProfileDTO>> = _searchResults.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private var searchJob: Job? = null

    fun onQueryChange(query: String) {
        searchJob?.cancel()
        // Queries with fewer than two characters after trimming clear the results and skip the
        // search. For example, " a " trims to length 1.
        if (query.trim().length < 2) { _searchResults.value = emptyList(); _isLoading.value = false; return }
        // Waits 400 ms before searching, so typing again within that window cancels this job. A
        // failed search leaves empty results, and loading is cleared once the search ends; a
        // search cancelled by a newer query leaves both to that query. The query is sent untrimmed.
        searchJob = viewModelScope.launch { _isLoading.value = true; delay(400); try { _searchResults.value = repository.searchProfiles(query) } catch (e: CancellationException) { throw e } catch (_: Exception) { _searchResults.value = emptyList() } finally { if (isActive) _isLoading.value = false } }
    }
}
