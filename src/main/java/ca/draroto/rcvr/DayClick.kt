/*
 * Click callback that reports a start time to onWindow and then sets daysOpenState to false.
 */
package ca.draroto.rcvr

import androidx.compose.runtime.MutableState

internal class DayClick(
    private val onWindow: (Long) -> Unit,
    private val day: Int,
    private val now: Long,
    private val date: Long,
    private val daysOpenState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Day 0 passes guideAlignment(now); every other day passes the stored date unchanged.
        onWindow(if (day == 0) guideAlignment(now) else date)
        daysOpenState.value = false
    }
}
