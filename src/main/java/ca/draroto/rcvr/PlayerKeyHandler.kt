package ca.draroto.rcvr

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

/**
 * Handles remote/d-pad keys for the player: toggles play/pause, seeks by 30 seconds
 * and shows the controls.
 *
 * On TV, bare DPAD_LEFT/RIGHT only seek while focus is on the transport row or the
 * timeline; otherwise they keep their focus-navigation meaning. Rewind/fast-forward
 * keys seek anywhere. Off TV, left/right always seek.
 */
class PlayerKeyHandler internal constructor(
    private val tv: Boolean,
    private val player: ExoPlayer,
    private val transportFocused: MutableState<Boolean>,
    private val timelineFocused: MutableState<Boolean>,
    private val controls: MutableState<Boolean>,
    private val interaction: MutableLongState,
    private val panel: MutableState<Boolean>,
    private val position: MutableLongState,
) : (KeyEvent) -> Boolean {
    /**
     * Returns true when the event is consumed. False lets it continue to normal handling.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events are never consumed.
        if (event.type != KeyEventType.KeyDown) return false
        val key = event.key
        // True for either rewind or fast-forward.
        val mediaSeekKey = key == Key.MediaRewind || key == Key.MediaFastForward
        val directionKey = key == Key.DirectionLeft || key == Key.DirectionRight
        // On TV, left/right count as seek keys only while the transport row or the timeline has
        // focus.
        val seekKeys = mediaSeekKey || (directionKey && (!tv || transportFocused.value || timelineFocused.value))
        // Branch order matters because the first match wins. Seeking must come before the wake-up
        // branches, or visible controls would never seek.
        return when {
        // Play/pause toggles playback and wakes the controls.
        key == Key.MediaPlayPause -> {
            // Reads the state before toggling, so the press always flips it.
            val playing = player.isPlaying
            if (playing) player.pause() else player.play()
            wakeControls(controls, interaction)
            true
        }
        // With the controls shown and no panel open, seek keys seek the current item.
        // Only the first keydown seeks; auto-repeats are consumed without seeking.
        controls.value && !panel.value && seekKeys && player.isCurrentMediaItemSeekable -> {
            if (event.nativeKeyEvent.repeatCount == 0) {
                // Left and rewind step back 30 s (-30000 ms). Right and fast-forward step forward
                // 30 s.
                val step = if (key == Key.DirectionLeft || key == Key.MediaRewind) -30_000L else 30_000L
                seekBy(player, position, controls, interaction, step)
            }
            true
        }
        // Rewind/fast-forward with the controls hidden only brings the controls up.
        mediaSeekKey && !controls.value -> {
            wakeControls(controls, interaction)
            true
        }
        // Navigation keys wake the controls. If the controls were hidden, the first
        // directional press is consumed so it only shows them; center/enter and presses
        // with the controls already visible are left for normal handling.
        listOf(
            Key.DirectionCenter, Key.Enter,
            Key.DirectionLeft, Key.DirectionRight, Key.DirectionDown, Key.DirectionUp,
        ).contains(key) -> {
            val hidden = !controls.value
            wakeControls(controls, interaction)
            hidden && key != Key.DirectionCenter && key != Key.Enter
        }
        else -> false
        }
    }
}

/** Shows the player's controls and restarts their hide countdown. */
internal fun wakeControls(controls: MutableState<Boolean>, interaction: MutableLongState) {
    controls.value = true
    interaction.longValue += 1
}

/** Moves a seekable item by step ms, kept within the item, and shows the new position at once. */
internal fun seekBy(player: ExoPlayer, position: MutableLongState, controls: MutableState<Boolean>, interaction: MutableLongState, step: Long) {
    if (!player.isCurrentMediaItemSeekable) return
    val target = (player.currentPosition + step).coerceAtLeast(0L)
    player.seekTo(if (player.duration != C.TIME_UNSET) target.coerceAtMost(player.duration) else target)
    position.longValue = player.currentPosition
    wakeControls(controls, interaction)
}
