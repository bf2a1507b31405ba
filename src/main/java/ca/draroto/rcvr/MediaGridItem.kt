/*
 * Draws the Media at index i as a poster tile, and selecting it hands that same Media to onSelect.
 */
package ca.draroto.rcvr

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class MediaGridItem(
    private val items: List<Any?>,
    private val tv: Boolean,
    private val enabled: Boolean,
    private val onSelect: (Media) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Throws if the entry is not a Media.
        val m = items[i] as Media
        PosterTile(m, tv, enabled) { onSelect(m) }
    }
}
