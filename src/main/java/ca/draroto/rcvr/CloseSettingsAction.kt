/*
 * Exposes closeSettings as a no-argument function, passing along the shared settings page state.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState

/**
 * Ferme la page de paramètres.
 */
class CloseSettingsAction(
    private val settings: MutableState<SettingsPage?>,
) : () -> Unit {
    override fun invoke() {
        closeSettings(settings)
    }
}
