/*
 * Reads the player's current position in milliseconds from a suspend context.
 */
package ca.draroto.rcvr

import androidx.media3.exoplayer.ExoPlayer

suspend fun playbackPosition(player: ExoPlayer): Long = player.currentPosition
