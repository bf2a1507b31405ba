/*
 * Maps a list index to the lazy-list key of the item stored at that index.
 */
package ca.draroto.rcvr

class ChannelListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
