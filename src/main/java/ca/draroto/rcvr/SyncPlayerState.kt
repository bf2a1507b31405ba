package ca.draroto.rcvr

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun syncPlayerState(
    player: ExoPlayer,
    position: MutableLongState,
    duration: MutableLongState,
    active: MutableState<Boolean>,
) {
    // Copies a snapshot of player state into Compose state. Call it repeatedly to keep the UI in
    // step.
    position.longValue = player.currentPosition
    // An unknown duration is reported as a negative value; clamp it to zero.
    duration.longValue = player.duration.coerceAtLeast(0)
    active.value = player.isPlaying
}
