/*
 * Reports an "off" activity for the current source, returning failures as Result.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.turnOffSource(cloud: Cloud, source: MutableState<Source?>): Result<Unit> = runCatching {
  val current = source.value
  // A null source still calls the cloud, with a null id.
  cloud.activity(current?.id, "off")
}
