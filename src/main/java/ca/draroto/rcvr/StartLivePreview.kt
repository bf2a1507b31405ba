package ca.draroto.rcvr

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Starts live playback of [preview], but only while nothing is selected
 * (`selectedMedia == null`) and nothing is playing.
 */
internal suspend fun startLivePreview(
    preview: Media,
    selectedMedia: MutableState<Media?>,
    playing: MutableState<Pair<Media, String>?>,
    vault: Vault,
    player: ExoPlayer,
    source: MutableState<Source?>,
    playbackKind: MutableState<String>,
    archiveStart: MutableState<Long>,
    formatFallback: MutableState<Boolean>,
    playbackStarted: MutableState<Boolean>,
) {
    // A preview never replaces a selected item or one already playing. It only starts when both
    // are empty.
    if (selectedMedia.value == null && playing.value == null) {
        // Plays the preview as kind "live", passing the shared states through unchanged.
        playMedia(
            vault, player, source, selectedMedia, playbackKind, playing, archiveStart, formatFallback,
            playbackStarted, preview, "live", false,
        )
    }
}
