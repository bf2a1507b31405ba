/*
 * Adapts a per-item key lambda into a lookup by list index.
 */
package ca.draroto.rcvr

internal class CategoryKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : ((Int) -> Any) {
    override fun invoke(i: Int): Any = key(items[i])
}
