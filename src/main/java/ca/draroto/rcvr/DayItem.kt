/*
 * Draws one row of a day picker as a button. Each item is a day offset from today, which is turned
 * into a midnight timestamp for the label. Clicking hands the offset, now, the start time and
 * daysOpen to DayClick, and the row for today is shown prominent.
 */
package ca.draroto.rcvr

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId

class DayItem(
    private val items: List<*>,
    private val today: LocalDate,
    private val onWindow: (Long) -> Unit,
    private val now: Long,
    private val daysOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items hold day offsets as any Number, and each is truncated to Int.
        val offset = (items[index] as Number).toInt()
        // Midnight of today plus offset in the system zone, in epoch milliseconds; for example,
        // offset 1 gives the start of tomorrow.
        val start = today.plusDays(offset.toLong()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        ReceiverButton(
            onClick = remember(onWindow, offset, now, start) { DayClick(onWindow, offset, now, start, daysOpen) },
            label = guideDate(start, false),
            icon = ReceiverSymbol.Calendar,
            modifier = Modifier.fillMaxWidth(),
            prominent = offset == 0,
            height = 42.dp,
            compact = true,
        )
    }
}
