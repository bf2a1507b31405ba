/*
 * Renders one category entry of a lazy list; clicking it writes the entry into categoryState and
 * closes the category panel through categoriesOpenState.
 */
package ca.draroto.rcvr

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CategoryItem(
    private val items: List<Any?>,
    private val categoryState: MutableState<String?>,
    private val categoriesOpenState: MutableState<Boolean>,
) {
    /**
     * The button is prominent when categoryState equals this entry, so the null entry stands out
     * while no category is chosen.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws if an entry is neither a String nor null.
        val c = items[i] as String? // null = tout le catalogue
        ReceiverButton(
            onClick = { categoryState.value = c; categoriesOpenState.value = false },
            label = c ?: tr("Tout le catalogue"),
            modifier = Modifier.fillMaxWidth(),
            prominent = categoryState.value == c,
            height = 42.dp, fullWidth = true,
        )
    }
}
