/*
 * Maps a list index to contentType of the item at that index; an index out of range throws.
 */
package ca.draroto.rcvr

private class GuideMatrixItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
