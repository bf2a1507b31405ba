/*
 * Wraps closeSettings for one settings state as a no-argument callback.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState

private class CloseSettingsRef10(private val settings: MutableState<SettingsPage?>) : () -> Unit {
  override fun invoke() = closeSettings(settings)
}
