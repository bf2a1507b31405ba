/*
 * Comparator ordering programmes by start. Equal starts compare as 0, so a stable sort keeps their
 * input order.
 */
package ca.draroto.rcvr

import java.util.Comparator

private class GuideMatrixProgrammeByStart : Comparator<Programme> {

    /**
     * Earlier starts first.
     */
    override fun compare(a: Programme, b: Programme): Int {
        return compareValues(a.start, b.start)
    }
}
