/*
 * Wraps a lifecycle owner and its observer as a DisposableEffect result, so disposing the effect
 * detaches that observer from the owner's lifecycle.
 */
package com.dallalin.app.features.message

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
