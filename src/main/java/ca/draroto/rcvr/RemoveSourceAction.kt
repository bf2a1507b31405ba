/*
 * Removes a source from the cloud when enabled, then from the local list and vault. It also
 * repoints the selection and closes the removal prompt.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun removeSourceAction(
    cloud: Cloud,
    s: Source, vault: Vault, cloudOn: MutableState<Boolean>,
    sources: MutableState<List<Source>>, source: MutableState<Source?>,
    remove: MutableState<Source?>, error: MutableState<String?>
) {
    try {
        // Cloud removal comes first; if it throws, the local list is left untouched.
        if (cloudOn.value) cloud.removeSource(s.id)
        sources.value = sources.value.filter { it.id != s.id }
        vault.save(sources.value)
        // A removed selection falls back to the first remaining source, or null if none remain.
        if (source.value?.id == s.id) source.value = sources.value.firstOrNull()
        remove.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A null exception message clears the error instead of setting one.
        error.value = e.message
    }
}
