/*
 * Sends the selected strings for an id to cloud.lists.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState

internal suspend fun saveLists(cloud: Cloud, id: String, selected: List<String>, error: MutableState<String?>) {
  try {
    cloud.lists(id, selected)
  } catch (exception: Exception) {
    // A null exception message clears the error state.
    error.value = exception.message
  }
}
