package ca.draroto.rcvr

import java.util.Comparator

private class GuideMatrixProgrammeByStart<T> : Comparator<T> {

    /**
     * Both elements must be Programme; anything else throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues((a as Programme).start, (b as Programme).start)
    }
}
