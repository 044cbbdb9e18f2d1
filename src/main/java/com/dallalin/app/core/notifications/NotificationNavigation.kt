/*
 * Delivers notification destinations to collectors of events; the buffered channel holds them
 * until collected, and each one reaches a single collector.
 */
package com.dallalin.app.core.notifications

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

object NotificationNavigation {
    private val destinations = Channel<NotificationDestination>(Channel.BUFFERED)
    val events: Flow<NotificationDestination> = destinations.receiveAsFlow()

    fun open(destination: NotificationDestination) {
        destinations.trySend(destination)
    }
}
