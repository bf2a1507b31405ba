/*
 * Halts playback but keeps the player, which can be prepared again.
 */
package ca.draroto.rcvr

import androidx.media3.exoplayer.ExoPlayer

internal suspend fun stopPlayback(player: ExoPlayer) {
    player.stop()
}
