/*
 * Binds the folder picker, source, type, pending download and error states to requestDownload,
 * exposing it as a callback that takes only the media.
 */
package ca.draroto.rcvr

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class RequestDownloadFunction(
  private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
  private val source: MutableState<Source?>,
  private val type: MutableState<String>,
  private val pendingDownload: MutableState<Pair<Media, String>?>,
  private val error: MutableState<String?>
) : (Media) -> Unit {
  override fun invoke(media: Media) =
    requestDownload(folderPicker, source, type, pendingDownload, error, media)
}
