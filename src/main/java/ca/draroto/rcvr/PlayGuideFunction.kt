/*
 * Bundles the Compose states, vault, player and account that playGuide needs into one object typed
 * as a two-argument function, so it can be handed over wherever a (GuideChoice, Boolean) callback
 * is expected and each call reaches the same shared state.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayGuideFunction(
  private val guideChoice: MutableState<GuideChoice?>,
  private val source: MutableState<Source?>,
  private val vault: Vault,
  private val player: ExoPlayer,
  private val selectedMedia: MutableState<Media?>,
  private val playbackKind: MutableState<String>,
  private val playing: MutableState<Pair<Media, String>?>,
  private val archiveStart: MutableState<Long>,
  private val formatFallback: MutableState<Boolean>,
  private val playbackStarted: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val account: MutableState<Account?>
) : (GuideChoice, Boolean) -> Unit {
  /**
   * Passes every captured field in declaration order, with the two call arguments last.
   */
  override fun invoke(choice: GuideChoice, startFromBeginning: Boolean) =
    playGuide(
      guideChoice,
      source,
      vault,
      player,
      selectedMedia,
      playbackKind,
      playing,
      archiveStart,
      formatFallback,
      playbackStarted,
      error,
      account,
      choice,
      startFromBeginning
    )
}
