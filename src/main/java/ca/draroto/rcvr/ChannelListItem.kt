/*
 * Draws one row of a lazy channel-list picker as a compact button. The row's place in
 * selectedLists decides the number shown before the label and whether the button is prominent. The
 * click goes to a remembered ListToggle built from the callback, the row name and the current
 * selection.
 */
package ca.draroto.rcvr

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ChannelListItem(
    private val items: List<*>,
    private val selectedLists: List<String>,
    private val onLists: (List<String>) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val name = items[index] as String
        // 1-based order among the selected lists, 0 when not selected
        val position = if (name == "Toutes les chaînes") {
            // The all-channels row counts as selected, with position 1, only while no other list
            // is selected.
            if (selectedLists.isEmpty()) 1 else 0
        } else {
            // indexOf gives -1 for a name that is not selected, so this yields 0; the second
            // selected list yields 2.
            selectedLists.indexOf(name) + 1
        }
        ReceiverButton(
            onClick = remember(onLists, name, selectedLists) { ListToggle(onLists, name, selectedLists) },
            label = (if (position > 0) "$position   " else "") + tr(name),
            icon = if (name == "Favoris") ReceiverSymbol.Star else null,
            modifier = Modifier.fillMaxWidth(),
            prominent = position > 0,
            height = 42.dp,
            compact = true,
        )
    }
}
