/*
 * Requests focus on the main dispatcher and then calls onClearEdgeFocus.
 */
package ca.draroto.rcvr

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun guideMatrixClearEdgeFocus(
    onClearEdgeFocus: () -> Unit,
    requester: FocusRequester,
) {
    // Main.immediate skips redispatch when already on the main thread. onClearEdgeFocus runs after
    // the request returns, whatever its result.
    withContext(Dispatchers.Main.immediate) {
        guideMatrixRequestFocus(requester)
    }
    onClearEdgeFocus()
}
