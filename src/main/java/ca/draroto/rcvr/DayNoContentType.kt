/*
 * Content-type function that gives every day item the same null type.
 */
package ca.draroto.rcvr

object DayNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
