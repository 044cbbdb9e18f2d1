/*
 * Holds one immutable snapshot of connection data: a status and optional id, pending and existing
 * connections, and loading, error and success fields.
 */
package com.dallalin.app.features.connections

import com.dallalin.app.data.dto.ConnectionDTO

/**
 * Defaults describe an idle, empty state: status "NONE", null id, empty lists, not loading, no
 * messages.
 */
data class ConnectionState(
    val connectionStatus: String = "NONE",
    val connectionId: String? = null,
    val pendingRequests: List<ConnectionDTO> = emptyList(),
    val myConnections: List<ConnectionDTO> = emptyList(),
    val isLoading: Boolean = false,
    val generalError: String? = null,
    val actionLoadingConnectionIds: Set<String> = emptySet(),
    val successMessage: String? = null
)
