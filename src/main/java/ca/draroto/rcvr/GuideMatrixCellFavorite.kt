/*
 * Zero-argument callback that passes its stored channel to onFavorite when invoked.
 */
package ca.draroto.rcvr

private class GuideMatrixCellFavorite(
    private val onFavorite: (Media) -> Unit,
    private val channel: Media,
) : () -> Unit {

    override fun invoke() {
        onFavorite(channel)
    }
}
