package ca.draroto.rcvr

/**
 * Key lambda that returns null for every item, whatever it receives.
 */
internal object CategoryNullKey : ((Any?) -> Nothing?) {
    override fun invoke(o: Any?): Nothing? = null
}
