/*
 * Maps a list index to the key of the item at that index.
 */
package ca.draroto.rcvr

private class GuideMatrixItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
