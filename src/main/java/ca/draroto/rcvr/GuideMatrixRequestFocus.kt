/*
 * Suspend wrapper that returns whether the FocusRequester's focus request succeeded.
 */
package ca.draroto.rcvr

import androidx.compose.ui.focus.FocusRequester

@Suppress("RedundantSuspendModifier")
internal suspend fun guideMatrixRequestFocus(requester: FocusRequester): Boolean {
    return requester.requestFocus()
}
