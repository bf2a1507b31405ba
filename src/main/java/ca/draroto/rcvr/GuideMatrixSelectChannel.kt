/*
 * Zero-argument callback that passes onSelection a GuideChoice for the channel with programme set
 * to null.
 */
package ca.draroto.rcvr

private class GuideMatrixSelectChannel(
    private val onSelection: (GuideChoice) -> Unit,
    private val channel: Media,
) : () -> Unit {

    override fun invoke() {
        onSelection(GuideChoice(channel = channel, programme = null))
    }
}
