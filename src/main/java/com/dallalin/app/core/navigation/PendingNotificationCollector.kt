/*
 * Takes each notification destination a flow emits and stores it in a Compose state, so a newer
 * destination overwrites any earlier one still pending.
 */
package com.dallalin.app.core.navigation

import androidx.compose.runtime.MutableState
import com.dallalin.app.core.notifications.NotificationDestination
import kotlinx.coroutines.flow.FlowCollector

internal class PendingNotificationCollector(
  private val pendingNotificationDestination: MutableState<NotificationDestination?>,
) : FlowCollector<NotificationDestination> {
  override suspend fun emit(value: NotificationDestination) {
    pendingNotificationDestination.value = value
  }
}
