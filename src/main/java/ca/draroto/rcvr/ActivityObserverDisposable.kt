/*
 * Removes a lifecycle observer from an activity when a Compose disposable effect ends, so the
 * observer stops receiving lifecycle events.
 */
package ca.draroto.rcvr

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class ActivityObserverDisposable internal constructor(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
