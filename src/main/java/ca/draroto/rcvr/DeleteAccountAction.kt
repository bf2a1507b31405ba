/*
 * Deletes the cloud account, then clears recovery input and consent and posts a confirmation
 * through the error state. The confirmation flag always resets. Exceptions propagate.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState

suspend fun deleteAccountAction(
    cloud: Cloud,
    recoveryInput: MutableState<String>, consent: MutableState<Boolean>,
    error: MutableState<String?>, confirmCloudDeletion: MutableState<Boolean>
) {
    try {
        cloud.deleteAccount()
        recoveryInput.value = ""
        consent.value = false
        error.value = "Compte RCVR supprimé."
    } finally {
        confirmCloudDeletion.value = false
    }
}
