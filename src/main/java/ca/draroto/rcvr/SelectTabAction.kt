/*
 * Adapts selectTab into a one-argument function: each call forwards the chosen tab name with the
 * five shared UI states, which selectTab may change.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState

/**
 * Applique la sélection d'un onglet.
 */
class SelectTabAction(
    private val tab: MutableState<String>,
    private val type: MutableState<String>,
    private val settings: MutableState<SettingsPage?>,
    private val detail: MutableState<Media?>,
    private val menuOpen: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(selectedTab: String) {
        selectTab(tab, type, settings, detail, menuOpen, selectedTab)
    }
}
