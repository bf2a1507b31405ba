/*
 * Click callback that toggles item in selectedLists and reports the resulting list to onLists.
 */
package ca.draroto.rcvr

internal class ListToggle(
    private val onLists: (List<String>) -> Unit,
    private val item: String,
    private val selectedLists: List<String>,
) : () -> Unit {

    override fun invoke() {
        val allItem = "Toutes les chaînes"
        onLists(
            when {
                // The all-channels entry clears the selection instead of being added. Example:
                // with [A, B], item B gives [A] and item C gives [A, B, C].
                item == allItem -> emptyList()
                // Minus removes only the first occurrence of item.
                selectedLists.contains(item) -> selectedLists - item
                else -> selectedLists + item
            }
        )
    }
}
