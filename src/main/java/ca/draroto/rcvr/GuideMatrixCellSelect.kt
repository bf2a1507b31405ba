/*
 * Zero-argument callback that clears initialFocusState and then passes its cell to onSelection.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState

private class GuideMatrixCellSelect(
    private val onSelection: (GuideChoice) -> Unit,
    private val cell: GuideChoice,
    private val initialFocusState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Cleared first, so onSelection already sees the flag as false.
        initialFocusState.value = false
        onSelection(cell)
    }
}
