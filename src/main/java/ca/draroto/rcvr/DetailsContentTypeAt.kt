/*
 * Adapts a per-item content-type lambda into a lookup by list index.
 */
package ca.draroto.rcvr

internal class DetailsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
