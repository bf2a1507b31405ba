/*
 * Replaces local sources with the cloud-synced list, reselects the current source, syncs its
 * preferences, then posts a completion message through the error state.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState

/**
 * Synchronise les sources et les préférences avec le nuage.
 */
class SyncSourcesAction(
    private val cloud: Cloud,
    private val sources: MutableState<List<Source>>,
    private val source: MutableState<Source?>,
    private val vault: Vault,
    private val favorites: MutableState<Set<String>>,
    private val selectedLists: MutableState<List<String>>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        sources.value = cloud.sync(sources.value)
        // Matching by id keeps the selection across the new list; otherwise the first source is
        // taken, or null when the list is empty.
        source.value = sources.value.firstOrNull { item -> item.id == source.value?.id } ?: sources.value.firstOrNull()
        source.value?.let { item -> syncPreferences(cloud, vault, favorites, source, selectedLists, item.id) }
        error.value = "Synchronisation terminée"
    }
}
