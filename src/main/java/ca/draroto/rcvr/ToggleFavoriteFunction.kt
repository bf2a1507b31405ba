/*
 * Captures the vault, coroutine scope, source, favorites, cloud flag, cloud and error state, so
 * toggleFavorite can be passed as a callback on a single media item.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ToggleFavoriteFunction(
  private val vault: Vault,
  private val scope: CoroutineScope,
  private val source: MutableState<Source?>,
  private val favorites: MutableState<Set<String>>,
  private val cloudOn: MutableState<Boolean>,
  private val cloud: Cloud,
  private val error: MutableState<String?>
) : (Media) -> Unit {
  override fun invoke(media: Media) =
    toggleFavorite(vault, scope, source, favorites, cloudOn, cloud, error, media)
}
