/*
 * Turns a horizontal drag over the content into a move to the neighbouring main tab. The drag
 * distance adds up while the finger moves, and the tab is chosen only when the drag ends.
 */
package com.dallalin.app.core.navigation

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.math.abs

/**
 * Detects horizontal swipe gestures on the content area
 * and switches between the main tabs via [navigateBottom].
 */
internal class MainTabSwipeHandler(
  private val activeMainTab: String?,
  private val swipeThresholdPx: Float,
  private val mainTabRoutes: List<String>,
  private val currentRoute: String,
  private val navController: NavHostController,
  private val backStackEntry: State<NavBackStackEntry?>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // With no active main tab, no detector is installed and swipes do nothing.
    activeMainTab?.let { currentTab ->
      var dragDx = 0f
      detectHorizontalDragGestures(
        onDragEnd = {
          if (abs(dragDx) > swipeThresholdPx) {
            val currentIdx = mainTabRoutes.indexOf(currentTab)
            // A negative total is a leftward drag and moves forward in the list. For example, with
            // tabs [a, b, c] on b, dragDx -120 and threshold 80, the index becomes 2, so tab c is
            // chosen.
            val nextIdx = currentIdx + if (dragDx < 0) 1 else -1
            val nextTab = mainTabRoutes.getOrNull(nextIdx)
            // Past either end of the list, getOrNull gives null and the swipe is ignored.
            if (nextTab != null) {
              navigateBottom(currentRoute, navController, backStackEntry, nextTab)
            }
          }
          dragDx = 0f
        },
        onDragCancel = { dragDx = 0f },
        onHorizontalDrag = { change, amount ->
          dragDx += amount
          change.consume()
        },
      )
    }
  }
}
