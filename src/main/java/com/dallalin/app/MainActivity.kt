/*
 * Wires app-wide startup (Supabase client, notification channels, notification permission, FCM
 * token) into the activity lifecycle before showing the Compose UI. Incoming intents, both at
 * launch and via onNewIntent, go through the auth deep-link handler, which saves the session once
 * sign-in completes, and the notification handler, which opens the destination and records an
 * OPENED event. While the activity is resumed, a single coroutine refreshes presence every 60
 * seconds; onPause cancels it. Each resume also re-syncs the push token once auth has restored any
 * stored session.
 */
package com.dallalin.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.dallalin.app.core.notifications.NotificationChannels
import com.dallalin.app.core.notifications.NotificationDestination
import com.dallalin.app.core.notifications.NotificationNavigation
import com.dallalin.app.core.notifications.NotificationRepository
import com.dallalin.app.core.session.DataStoreSessionStorage
import com.dallalin.app.core.session.SessionCache
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.repository.PresenceRepository
import com.google.firebase.messaging.FirebaseMessaging
import io.github.jan.supabase.annotations.SupabaseExperimental
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.handleDeeplinks
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * MainActivity con manejo de presencia.
 */
@OptIn(SupabaseExperimental::class)
class MainActivity : ComponentActivity() {

    /**
     * Holds the running presence loop so onPause can cancel it; null whenever the activity is not
     * resumed.
     */
    private var presenceJob: Job? = null
    private val presenceRepository by lazy { PresenceRepository() }

    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity is started. The outcome is only logged.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        Log.d(TAG, "Permiso notificaciones: $isGranted")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inicializar Supabase con Context
        SupabaseProvider.init(this)

        handleNotificationIntent(intent)
        handleAuthDeeplink(intent)
        
        // Crear canales de notificaciones
        NotificationChannels.ensureCreated(this)
        
        // Solicitar permiso de notificaciones (Android 13+)
        requestNotificationPermission()
        
        // Obtener y guardar token de FCM
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result ?: return@addOnCompleteListener
                NotificationRepository.saveTokenIfLoggedIn(token)
            }
        }

        setContent { App() }
    }

    // Si la app ya estaba abierta y llega una notificación,
    // el sistema llama a onNewIntent en vez de onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent)
        handleAuthDeeplink(intent)
        handleNotificationIntent(intent)
    }

    // Extraer datos del Intent y abrir el destino de la notificación
    private fun handleNotificationIntent(intent: Intent) {
        // Only intents carrying notification_type count as notification taps; any other intent
        // returns here untouched.
        val type = intent.getStringExtra("notification_type") ?: return

        NotificationNavigation.open(
            NotificationDestination(
                type           = type,
                conversationId = intent.getStringExtra("conversation_id"),
                profileId      = intent.getStringExtra("profile_id"),
                notificationId = intent.getStringExtra("notification_id")?.toLongOrNull()
                    ?: intent.getLongExtra("notification_id", -1L).takeIf { it > 0 },
            )
        )

        // The id may arrive as a String or a Long extra. A parseable string wins: "42" gives 42.
        // Otherwise the Long extra is used, and the -1 default or any value ≤ 0 becomes null, so
        // no event is recorded.
        val notificationId = intent.getStringExtra("notification_id")?.toLongOrNull()
            ?: intent.getLongExtra("notification_id", -1L).takeIf { it > 0 }
        if (notificationId != null) {
            lifecycleScope.launch {
                NotificationRepository().recordClientEvent(notificationId, "OPENED")
            }
        }

        // Removing the type marks the intent as handled, so recreating the activity with the same
        // intent does not open the destination or record OPENED a second time.
        intent.removeExtra("notification_type")
    }

    private fun handleAuthDeeplink(intent: Intent) {
        // onSessionSuccess gets the session parsed from the deep link, before the client imports
        // it, so that session is the one saved. Saving is a suspend call, so it is launched on the
        // lifecycle scope.
        SupabaseProvider.client.handleDeeplinks(intent, onSessionSuccess = { session ->
            lifecycleScope.launch {
                saveCurrentSessionAfterAuth(session)
            }
        })
    }

    private suspend fun saveCurrentSessionAfterAuth(session: UserSession) {
        // Returns without saving if there is no user. A missing email is stored as an empty
        // string.
        val user = session.user ?: SupabaseProvider.client.auth.currentUserOrNull() ?: return

        DataStoreSessionStorage(applicationContext).save(
            SessionCache(
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                email = user.email ?: "",
                userId = user.id
            )
        )
        Log.d(TAG, "Sesión guardada tras Google Auth")
    }

    override fun onResume() {
        super.onResume()
        // onStart has already pushed one presence update, so on a fresh start presence is written
        // twice in quick succession: once from onStart and once from this loop's first pass.
        startPresenceUpdates()
        lifecycleScope.launch {
            syncPushTokenAfterSessionRestore()
        }
    }

    override fun onPause() {
        super.onPause()
        stopPresenceUpdates()
    }

    // Actualizar presencia apenas el usuario regresa a la app.
    override fun onStart() {
        super.onStart()
        lifecycleScope.launch {
            updatePresenceNow()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Actualiza la presencia cada 60 segundos mientras la app está en primer plano.
     */
    private fun startPresenceUpdates() {
        // Cancels any previous loop first, so repeated resumes never leave two loops running.
        presenceJob?.cancel()
        presenceJob = lifecycleScope.launch {
            while (isActive) {
                updatePresenceNow()
                // Delay comes after the update, so the first update happens immediately and the
                // next ones follow every 60 seconds.
                delay(60_000) // 60 segundos
            }
        }
    }

    private fun stopPresenceUpdates() {
        presenceJob?.cancel()
        presenceJob = null
    }

    private suspend fun syncPushTokenAfterSessionRestore() {
        runCatching {
            val auth = SupabaseProvider.client.auth
            // Waits until auth has restored any stored session; otherwise currentUserOrNull could
            // be null just after startup and the token would be skipped. Any failure is logged as
            // a warning instead of crashing.
            auth.awaitInitialization()
            if (auth.currentUserOrNull() != null) {
                val token = FirebaseMessaging.getInstance().token.await()
                NotificationRepository.saveTokenIfLoggedIn(token)
            }
        }.onFailure { e ->
            Log.w(TAG, "No se pudo sincronizar el token push al reanudar: ${e.message}")
        }
    }

    private suspend fun updatePresenceNow() {
        // No signed-in user means no presence or profile sync.
        val user = SupabaseProvider.client.auth.currentUserOrNull() ?: return

        presenceRepository.updateMyPresence()

        presenceRepository.syncProfileInfo(
            userId = user.id,
            email = user.email ?: ""
        )
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older versions
        // skip the request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
