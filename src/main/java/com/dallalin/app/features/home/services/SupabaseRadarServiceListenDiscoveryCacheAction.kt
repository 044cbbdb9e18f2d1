/*
 * Turns any realtime Postgres change into a refresh of the service's discovery cache, which
 * reports devices through onUpdate.
 */
package com.dallalin.app.features.home.services

import com.dallalin.app.features.home.DetectedDevice
import io.github.jan.supabase.realtime.PostgresAction

internal class SupabaseRadarServiceListenDiscoveryCacheAction(
    private val service: SupabaseRadarService,
    private val onUpdate: (List<DetectedDevice>) -> Unit
) {
    /**
     * The action's payload is never read, so every event triggers the same full refresh.
     */
    suspend operator fun invoke(action: PostgresAction) {
        service.refreshDiscoveryCache(onUpdate)
    }
}
