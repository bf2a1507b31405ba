/*
 * Activates the cloud first, then replaces sources with the synced list.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState

internal suspend fun activateAndSync(cloud: Cloud, sources: MutableState<List<Source>>) {
  cloud.activate()
  sources.value = cloud.sync(sources.value)
}
