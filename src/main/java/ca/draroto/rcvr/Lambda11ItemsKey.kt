package ca.draroto.rcvr

import kotlin.jvm.internal.Lambda

class Lambda11ItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Maps a list index to the key of the item there; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
