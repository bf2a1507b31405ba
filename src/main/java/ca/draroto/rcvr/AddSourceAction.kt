/*
 * Validates a candidate source by fetching its account, stores it with its expiry locally, selects
 * it, and switches to the "Guide TV" tab. Cloud sync runs last and only when enabled. Failures
 * show in the error state.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState
import java.time.Instant
import java.util.concurrent.CancellationException

suspend fun addSourceAction(
    api: Xtream, candidate: Source, vault: Vault, cloud: Cloud,
    savingSource: MutableState<Boolean>, sources: MutableState<List<Source>>,
    validatedSource: MutableState<Pair<String, Account>>, source: MutableState<Source?>,
    add: MutableState<Boolean>,
    tab: MutableState<String>, type: MutableState<String>,
    settings: MutableState<SettingsPage?>, detail: MutableState<Media?>,
    menuOpen: MutableState<Boolean>, cloudOn: MutableState<Boolean>,
    error: MutableState<String?>
) {
    try {
        savingSource.value = true
        val account = api.account(candidate)
        // A numeric expiry in epoch seconds becomes an ISO-8601 instant string. A non-numeric
        // value such as "abc", or any value of zero or below, leaves expiresAt null.
        val added = candidate.copy(expiresAt = account.expires.toLongOrNull()?.takeIf { it > 0 }?.let { Instant.ofEpochSecond(it).toString() })
        val list = sources.value + added
        // Saving before touching any state means a failed save leaves the list and the selection
        // unchanged.
        vault.save(list)
        sources.value = list
        validatedSource.value = added.id to account
        source.value = added
        add.value = false
        selectTab(tab, type, settings, detail, menuOpen, "Guide TV")
        // Sync happens after local save and navigation, so a sync failure reports an error but the
        // source stays added.
        if (cloudOn.value) sources.value = cloud.sync(sources.value)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a connection error.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Connexion impossible"
    } finally {
        // Cleared on success, failure and cancellation alike.
        savingSource.value = false
    }
}
