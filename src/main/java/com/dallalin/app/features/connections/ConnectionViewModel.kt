/*
 * Keeps the connection screen's state in one StateFlow, changed by actions that each launch a
 * coroutine in viewModelScope, call ConnectionRepository and write a new copy of the state. Read
 * actions catch exceptions and only log them, so on failure the state keeps its old values. Write
 * actions set isLoading first, then use the returned Result to set a success message and new
 * status, or a general error. Messages stay in the state until clearMessages is called.
 */
package com.dallalin.app.features.connections

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dallalin.app.data.dto.ConnectionDTO
import com.dallalin.app.data.repository.ConnectionRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ConnectionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The repository is created here rather than passed in, so each instance of this view model
     * has its own ConnectionRepository.
     */
    private val repository = ConnectionRepository()
    private val TAG = "ConnectionViewModel"

    /**
     * Only this class writes _state, and every update copies the current value, so fields not
     * named in copy keep their values.
     */
    private val _state = MutableStateFlow(ConnectionState())
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    fun checkConnectionStatus(myProfileId: String, targetProfileId: String) {
        viewModelScope.launch {
            try {
                val connection = repository.getConnectionDetail(myProfileId, targetProfileId)
                // A null connection means none exists, which maps to status "NONE" and a null
                // connectionId.
                _state.value = _state.value.copy(
                    connectionStatus = connection?.status ?: "NONE",
                    connectionId = connection?.id
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error verificando estado: ${e.message}")
            }
        }
    }

    fun sendRequest(myProfileId: String, targetProfileId: String) {
        viewModelScope.launch {
            // Clearing generalError here drops any earlier error before the new request starts;
            // accept, reject and cancel do not clear it.
            _state.value = _state.value.copy(isLoading = true, generalError = null)
            val result = repository.sendConnectionRequest(myProfileId, targetProfileId)
            // Exactly one of this branch and the onFailure block below runs for a given Result.
            if (result.isSuccess) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    connectionStatus = "PENDING",
                    successMessage = "Solicitud enviada"
                )
            }
            result.onFailure {
                _state.value = _state.value.copy(
                    isLoading = false,
                    generalError = "Error al enviar solicitud"
                )
            }
        }
    }

    fun acceptRequest(connectionId: String, myProfileId: String) =
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            val result = repository.acceptConnection(connectionId)
            if (result.isSuccess) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    connectionStatus = "ACCEPTED",
                    successMessage = "Conexión aceptada",
                    pendingRequests = _state.value.pendingRequests.filterNot { it.id == connectionId }
                )
                // Refreshes the pending list in a separate coroutine; the accepted request has
                // already left pendingRequests, so a reloaded connection list never lists it twice.
                loadPendingRequests(myProfileId)
            }
            result.onFailure {
                _state.value = _state.value.copy(
                    isLoading = false,
                    generalError = "Error al aceptar"
                )
            }
        }

    fun rejectRequest(connectionId: String, myProfileId: String) =
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            val result = repository.rejectConnection(connectionId)
            if (result.isSuccess) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    successMessage = "Solicitud rechazada"
                )
                // Reject leaves connectionStatus unchanged and only refreshes the pending list.
                loadPendingRequests(myProfileId)
            }
            result.onFailure {
                _state.value = _state.value.copy(
                    isLoading = false,
                    generalError = "Error al rechazar"
                )
            }
        }

    fun cancelRequest(myProfileId: String, targetProfileId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            val result = repository.cancelRequest(myProfileId, targetProfileId)
            if (result.isSuccess) {
                // Resets status and connectionId to the values checkConnectionStatus sets when no
                // connection is found.
                _state.value = _state.value.copy(
                    isLoading = false,
                    connectionStatus = "NONE",
                    connectionId = null,
                    successMessage = "Solicitud cancelada"
                )
            }
            result.onFailure {
                _state.value = _state.value.copy(
                    isLoading = false,
                    generalError = "Error al cancelar"
                )
            }
        }
    }

    /**
     * Answers one incoming request: "accepted" goes to acceptRequest, anything else to
     * rejectRequest. The connection id stays in actionLoadingConnectionIds until that call ends,
     * and then the accepted connections are reloaded. pendingRequests is the list the screen showed;
     * the pending list itself is reloaded by acceptRequest and rejectRequest.
     */
    fun respondToConnection(
        connection: ConnectionDTO,
        status: String,
        myProfileId: String,
        pendingRequests: List<ConnectionDTO>
    ) {
        val connectionId = connection.id ?: return
        _state.value = _state.value.copy(actionLoadingConnectionIds = _state.value.actionLoadingConnectionIds + connectionId)
        val job = if (status == "accepted") acceptRequest(connectionId, myProfileId) else rejectRequest(connectionId, myProfileId)
        viewModelScope.launch {
            job.join()
            _state.value = _state.value.copy(actionLoadingConnectionIds = _state.value.actionLoadingConnectionIds - connectionId)
            loadMyConnections(myProfileId)
        }
    }

    /**
     * Each call launches its own load, so when calls overlap, the load that finishes last sets
     * pendingRequests.
     */
    fun loadPendingRequests(myProfileId: String) {
        viewModelScope.launch {
            try {
                val requests = repository.getPendingRequests(myProfileId)
                _state.value = _state.value.copy(pendingRequests = requests)
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando solicitudes: ${e.message}")
            }
        }
    }

    fun loadMyConnections(myProfileId: String) {
        viewModelScope.launch {
            try {
                val connections = repository.getMyConnections(myProfileId)
                _state.value = _state.value.copy(myConnections = connections)
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando conexiones: ${e.message}")
            }
        }
    }

    /**
     * Runs at once without a coroutine and leaves status, lists and isLoading unchanged.
     */
    fun clearMessages() {
        _state.value = _state.value.copy(
            successMessage = null,
            generalError = null
        )
    }
}
