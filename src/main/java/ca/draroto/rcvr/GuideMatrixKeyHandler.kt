/*
 * Key handler that acts only when tv is true. Left on the first programme pages by -1, and Right
 * on the last programme pages by 1, for this channel. It returns true only in those two cases, so
 * every other key passes through.
 */
package ca.draroto.rcvr

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class GuideMatrixKeyHandler(
    private val tv: Boolean,
    private val index: Int,
    private val onPage: (Int, Media) -> Unit,
    private val channel: Media,
    private val programmes: List<Programme>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        var handled = false
        // Only KeyDown counts, so one press pages once rather than again on key up.
        if (event.type == KeyEventType.KeyDown && tv) {
            if (event.key == Key.DirectionLeft && index == 0) {
                onPage(-1, channel)
                handled = true
            }
            else if (event.key == Key.DirectionRight && index == programmes.lastIndex) {
                onPage(1, channel)
                handled = true
            }
        }
        // false leaves the event to other handlers.
        return handled
    }
}
