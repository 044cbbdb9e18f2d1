/*
 * Drives a chat screen by holding the message list, a loading flag, a connectivity flag and a
 * timeout-error flag as StateFlows for the UI to collect. observeChatMessages fills the list with
 * a one-shot fetch, then keeps it current through a realtime stream and a five-second poll.
 * Sending and uploading change the list and then refetch it from the repository. Any caught
 * exception that looks like a timeout raises showTimeoutError, and each new operation or a return
 * of connectivity clears it. All work runs in viewModelScope, so it stops when the ViewModel is
 * cleared.
 */
package com.dallalin.app.features.chat

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dallalin.app.core.utils.NetworkUtils
import com.dallalin.app.data.dto.MessageDTO
import com.dallalin.app.data.repository.ChatRepository
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ChatRepository()
    private val tag = "ChatViewModel"

    private val _messages = MutableStateFlow<List<MessageDTO>>(emptyList())
    val messages: StateFlow<List<MessageDTO>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isOnline = MutableStateFlow(true)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private var observeJob: Job? = null

    private val _showTimeoutError = MutableStateFlow(false)
    val showTimeoutError: StateFlow<Boolean> = _showTimeoutError.asStateFlow()

    /**
     * Treats an exception as a timeout by type or by text. SocketTimeoutException is a subclass of
     * InterruptedIOException. Other timeout types are matched by a class name containing
     * "Timeout", or by a message containing "timeout" or "timed out", and a null message counts as
     * empty.
     */
    private fun isTimeoutException(e: Throwable): Boolean {
        val type = e::class.java.simpleName
        val msg = (e.message ?: "")
        return e is SocketTimeoutException || e is InterruptedIOException ||
               type.contains("Timeout", ignoreCase = true) ||
               msg.contains("timeout", ignoreCase = true) ||
               msg.contains("timed out", ignoreCase = true)
    }

    init {
        viewModelScope.launch {
            // Regaining connectivity clears a pending timeout error, but losing connectivity
            // leaves that flag as it is.
            NetworkUtils.observeInternetConnectivity(application.applicationContext).collect { online ->
                _isOnline.value = online
                if (online) {
                    _showTimeoutError.value = false
                }
            }
        }
    }

    fun retryConnection(conversationId: String) {
        _showTimeoutError.value = false
        observeChatMessages(conversationId)
    }

    /**
     * Runs three stages in one parent coroutine. The initial fetch finishes first, then the
     * realtime collector and the poller run side by side as children. Each stage catches and logs
     * its own exceptions, so a failure in one does not cancel the others.
     */
    fun observeChatMessages(conversationId: String) {
        observeJob?.cancel()
        observeJob = viewModelScope.launch {
            _isLoading.value = true
            _showTimeoutError.value = false // Resetear error al iniciar
            
            // Carga Inicial
            try {
                val initialList = repository.getMessages(conversationId)
                _messages.value = initialList.sortedBy { it.createdAt }
                _isLoading.value = false 
            } catch (e: Exception) { 
                // A failed initial load leaves the current list unchanged; only the error and
                // loading flags move.
                Log.e(tag, "Error carga inicial: ${e.message}") 
                if (isTimeoutException(e)) {
                    _showTimeoutError.value = true
                }
                _isLoading.value = false
            }

            // Realtime
            launch {
                try {
                    repository.observeMessages(conversationId).collect { list ->
                        _messages.value = list.sortedBy { it.createdAt }
                        _isLoading.value = false
                    }
                } catch (e: Exception) { Log.e(tag, "Error Realtime: ${e.message}") }
            }

            // Polling (5s)
            launch {
                // Loops until the scope is cancelled, and delay is where that cancellation takes
                // effect.
                while(true) {
                    delay(5000)
                    try {
                        val currentList = repository.getMessages(conversationId)
                        // Counts only non-negative ids, which leaves out optimistic entries with
                        // negative temporary ids, and a null id counts as 0. For example, three
                        // server messages plus one pending optimistic message give 3, so a fetch
                        // of 4 replaces the list. If the sizes are equal, the update is skipped
                        // even when the contents differ.
                        val currentSize = _messages.value.filter { (it.id ?: 0L) >= 0L }.size 
                        if (currentList.size != currentSize) {
                            _messages.value = currentList.sortedBy { it.createdAt }
                        }
                    } catch (e: Exception) { Log.e(tag, "Error Polling: ${e.message}") }
                }
            }
        }
    }

    fun sendMessage(convId: String, senderId: String, text: String, type: String = "TEXT") {
        // Only text messages are rejected when blank; other types may have blank text.
        if (text.isBlank() && type == "TEXT") return
        viewModelScope.launch {
            _showTimeoutError.value = false
            try {
                // A negated clock value keeps this temporary id negative, so the polling count
                // leaves the message out.
                val tempId = -System.currentTimeMillis()
                val optimisticMsg = MessageDTO(
                    id = tempId,
                    conversationId = convId,
                    senderId = senderId,
                    content = text,
                    createdAt = Instant.now().toString(),
                    type = type
                )
                // Sorting compares createdAt as strings, and Instant.toString yields ISO-8601 UTC
                // text.
                _messages.value = (_messages.value + optimisticMsg).sortedBy { it.createdAt }

                repository.sendMessage(convId, senderId, text, type)
                
                // Refetching replaces the whole list, so the optimistic entry gives way to the
                // server's copy. If repository.sendMessage throws, the optimistic entry stays in
                // the list.
                val updatedList = repository.getMessages(convId)
                _messages.value = updatedList.sortedBy { it.createdAt }
            } catch (e: Exception) { 
                Log.e(tag, "Error enviando: ${e.message}") 
                if (isTimeoutException(e)) {
                    _showTimeoutError.value = true
                }
            }
        }
    }

    fun uploadFileAndSendMessage(conversationId: String, senderId: String, uri: Uri, type: String) {
        viewModelScope.launch {
            _showTimeoutError.value = false
            try {
                _isLoading.value = true
                Log.d(tag, "Abriendo archivo URI: $uri")
                
                val contentResolver = getApplication<Application>().applicationContext.contentResolver
                val mimeType = contentResolver.getType(uri)
                Log.d(tag, "MIME type detectado: $mimeType")

                // A null or unlisted MIME type falls back on the requested type. For example, type
                // "IMAGE" with "image/heic" gives "jpg", and any other type gives "pdf".
                val extension = when(mimeType) {
                    "image/jpeg" -> "jpg"
                    "image/png" -> "png"
                    "image/webp" -> "webp"
                    "application/pdf" -> "pdf"
                    else -> if (type == "IMAGE") "jpg" else "pdf"
                }

                // use closes the stream after the whole file is read into memory, and a null
                // stream leaves bytes null.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                
                if (bytes != null) {
                    Log.d(tag, "Bytes leidos: ${bytes.size}")
                    val fileName = "chat_${System.currentTimeMillis()}.$extension"
                    // The bucket depends only on the requested type, not on the detected MIME
                    // type.
                    val bucketName = if (type == "IMAGE") "chat_images" else "chat_docs"
                    
                    Log.d(tag, "Subiendo $fileName a $bucketName")
                    // The URL returned by the upload becomes the content of the chat message.
                    val url = repository.uploadFile(bytes, fileName, bucketName, mimeType)
                    
                    repository.sendMessage(conversationId, senderId, url, type)
                    
                    val updatedList = repository.getMessages(conversationId)
                    _messages.value = updatedList.sortedBy { it.createdAt }
                } else {
                    Log.e(tag, "No se pudieron leer los bytes del URI")
                }
            } catch (e: Exception) { 
                Log.e(tag, "Error fatal subida: ${e.message}") 
                if (isTimeoutException(e)) {
                    _showTimeoutError.value = true
                }
            } finally {
                // Clears loading on every path, including an unreadable URI and a failed upload.
                _isLoading.value = false
            }
        }
    }

    // --- Marcar conversación como leída ---
    fun markConversationAsRead(conversationId: String, myUserId: String, lastMessageCreatedAt: String?) {
        // The local mark runs before the server call, so if it throws, the server is never
        // updated.
        viewModelScope.launch {
            try {
                // 1. Marcar localmente primero
                repository.markConversationSeenLocally(conversationId, lastMessageCreatedAt)
                
                // 2. Marcar en servidor
                repository.markConversationMessagesAsRead(conversationId, myUserId)
                
            } catch (e: Exception) {
                Log.e(tag, "Error marcando conversacion como leida: ${e.message}")
            }
        }
    }
    
    // --- Helper para obtener el id del otro usuario ---
    suspend fun getOtherUserId(conversationId: String, myUserId: String): String {
        // Any failure is logged and an empty string is returned, so callers must treat that as no
        // user found.
        try {
            return repository.getOtherUserIdFromConversation(conversationId, myUserId)
        } catch (e: Exception) {
            Log.e(tag, "Error obteniendo otro usuario: ${e.message}")
        }
        return ""
    }
}
