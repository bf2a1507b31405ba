/*
 * Maps a list index to the content type of the day item stored there.
 */
package ca.draroto.rcvr

class DayContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
