/*
 * Wraps an owner and an observer so a Compose DisposableEffect can return the pair, detaching the
 * observer when the effect leaves composition or restarts.
 */
package org.example.bww.dev.feature

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** [DisposableEffectResult] that removes a [LifecycleEventObserver] on dispose. */
internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
