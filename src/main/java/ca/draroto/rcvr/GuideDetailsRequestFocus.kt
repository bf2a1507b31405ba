/*
 * Suspend wrapper that asks the FocusRequester for focus and discards the result.
 */
package ca.draroto.rcvr

import androidx.compose.ui.focus.FocusRequester

@Suppress("RedundantSuspendModifier")
private suspend fun guideDetailsRequestFocus(requester: FocusRequester) {
    requester.requestFocus()
}
