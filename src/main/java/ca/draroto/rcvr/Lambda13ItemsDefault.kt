package ca.draroto.rcvr

import kotlin.jvm.internal.Lambda

object Lambda13ItemsDefault : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Yields null for every item, whatever value is passed in.
     */
    override fun invoke(item: Any?): Nothing? = null
}
