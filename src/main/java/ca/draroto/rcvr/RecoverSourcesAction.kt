package ca.draroto.rcvr

import androidx.compose.runtime.MutableState

/**
 * Remplace les sources locales par celles restaurées depuis un secret de récupération.
 */
class RecoverSourcesAction(
    private val cloud: Cloud,
    private val recoveryInput: MutableState<String>,
    private val sources: MutableState<List<Source>>,
    private val source: MutableState<Source?>,
) {
    suspend operator fun invoke() {
        val secret = recoveryInput.value
        sources.value = cloud.recover(secret)
        // Null when nothing was restored.
        source.value = sources.value.firstOrNull()
        // Reached only if recover returns, so a failure keeps the typed secret.
        recoveryInput.value = ""
    }
}
