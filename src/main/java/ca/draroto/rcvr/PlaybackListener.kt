/*
 * Mirrors the player's playing state into Compose state and turns playback errors into a user
 * message. An error first gets one chance at an HLS retry.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackListener(
    private val playbackActive: MutableState<Boolean>,
    private val playbackStarted: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val playbackKind: MutableState<String>,
    private val formatFallback: MutableState<Boolean>,
    private val error: MutableState<String?>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playbackActive.value = isPlaying
        // Never reset here, so any error after playback has begun skips the retry.
        if (isPlaying) playbackStarted.value = true
    }

    override fun onPlayerError(e: PlaybackException) {
        // The URI of the failing item, or null when there is no item or local configuration.
        val value = player.currentMediaItem?.localConfiguration?.uri?.toString()
        // A live or catch-up .ts stream that never started gets one retry as HLS
        if (
            playbackKind.value in listOf("live", "catchup") &&
            !playbackStarted.value &&
            !formatFallback.value &&
            value?.endsWith(".ts") == true
        ) {
            // Set before retrying so a failure of the retried stream falls through to the error
            // message.
            formatFallback.value = true
            // For example, ".../123.ts" becomes ".../123.m3u8".
            player.setMediaItem(MediaItem.fromUri(value.dropLast(3) + ".m3u8"))
            player.prepare()
            player.play()
            return
        }
        // Reached on non-live kinds, a second failure, or a stream that had already started.
        error.value = "Lecture impossible (${e.errorCodeName}). Vérifiez le format et la disponibilité du flux."
    }
}
