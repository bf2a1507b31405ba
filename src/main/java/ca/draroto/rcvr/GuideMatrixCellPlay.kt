/*
 * Zero-argument callback that passes its stored cell to onPlay when invoked.
 */
package ca.draroto.rcvr

private class GuideMatrixCellPlay(
    private val onPlay: (GuideChoice) -> Unit,
    private val cell: GuideChoice,
) : () -> Unit {

    override fun invoke() {
        onPlay(cell)
    }
}
