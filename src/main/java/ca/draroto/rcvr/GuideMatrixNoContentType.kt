/*
 * Content-type function that returns null for any item, so items get no distinct type.
 */
package ca.draroto.rcvr

private object GuideMatrixNoContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
