/*
 * Zero-argument callback that passes onPlay a GuideChoice for the channel with programme set to
 * null.
 */
package ca.draroto.rcvr

private class GuideMatrixPlayChannel(
    private val onPlay: (GuideChoice) -> Unit,
    private val channel: Media,
) : () -> Unit {

    override fun invoke() {
        onPlay(GuideChoice(channel = channel, programme = null))
    }
}
