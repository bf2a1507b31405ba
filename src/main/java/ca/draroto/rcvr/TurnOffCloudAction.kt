/*
 * Reports an off activity for the current source id, which may be null, then clears the stored
 * cloud identity and withdraws consent.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState

/**
 * Désactive la synchronisation cloud et oublie l'identité enregistrée.
 */
class TurnOffCloudAction(
    private val cloud: Cloud,
    private val vault: Vault,
    private val source: MutableState<Source?>,
    private val consent: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        cloud.activity(source.value?.id, "off")
        vault.secret("cloud.identity", null)
        consent.value = false
    }
}
