/*
 * Saves an edited source to the vault, re-syncs when the cloud is on, reloads it if current and
 * closes the editor.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.yield

/**
 * Enregistre une source modifiée et ferme l'éditeur.
 */
class UpdateSourceAction(
    private val vault: Vault,
    private val cloud: Cloud,
    private val updated: Source,
    private val sources: MutableState<List<Source>>,
    private val cloudOn: MutableState<Boolean>,
    private val source: MutableState<Source?>,
    private val editFeeds: MutableState<Source?>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            // Entries whose id matches are swapped for updated; if none match, the list is
            // unchanged but still saved.
            sources.value = sources.value.map { item -> if (item.id == updated.id) updated else item }
            vault.save(sources.value)
            if (cloudOn.value) {
                sources.value = cloud.sync(sources.value)
            }
            // Vide puis remet la source courante pour forcer son rechargement
            if (source.value?.id == updated.id) {
                source.value = null
                // Suspends once so other coroutines can run while the source is null.
                yield()
                source.value = updated
            }
            editFeeds.value = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown, not reported as an error.
            throw e
        } catch (e: Exception) {
            error.value = e.message
        }
    }
}
