package ca.draroto.rcvr

/**
 * Content type lambda that returns null for every item, so all items share one content type.
 */
internal object CategoryNoContentType : ((Any?) -> Nothing?) {
    override fun invoke(o: Any?): Nothing? = null
}
