package ca.draroto.rcvr

import kotlin.jvm.internal.Lambda

class Lambda11ItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Maps a list index to the content type of the item at that index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
