/*
 * Ends a Compose effect by unregistering its player listener and then releasing the player.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class RcvrPlayerDisposable internal constructor(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        // Once released, this player must not be used again.
        player.release()
    }
}
