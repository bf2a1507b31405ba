package ca.draroto.rcvr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun guideDetailsContent(
    compact: Boolean,
    programme: Programme?,
    expanded: Boolean,
    showDescription: Boolean,
    media: Media,
    time: Long,
    modifier: Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 3.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Weight with fill = false lets a long channel name shrink and ellipsize, so the time
            // text beside it keeps its full width.
            Text(
                media.name.uppercase(Locale.getDefault()),
                color = ReceiverColors.tint,
                fontSize = if (compact) 8.sp else 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f, fill = false),
            )
            // Without a programme the header falls back to the compact date of the given time
            // instead of a start–end range.
            Text(
                if (programme != null) "·  ${broadcastTime(programme.start)} – ${broadcastTime(programme.end)}" else "·  ${guideDate(time, true)}",
                color = ReceiverColors.muted,
                fontSize = if (compact) 8.sp else 10.sp,
                maxLines = 1,
            )
        }
        // The title stays on one line and shrinks from 22 sp to 17 sp when expanded, or 15 sp when
        // compact.
        Text(
            programme?.title ?: tr("Programmation indisponible"),
            color = ReceiverColors.ink,
            fontSize = if (compact) 15.sp else if (expanded) 17.sp else 22.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = if (compact) 17.sp else 23.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // A null programme counts as blank here, so the description only appears when a programme
        // exists and has non-whitespace text; orEmpty below never actually yields an empty string.
        if (showDescription && !programme?.description.isNullOrBlank()) {
            Text(
                programme?.description.orEmpty(),
                color = ReceiverColors.muted,
                fontSize = if (compact) 9.sp else 12.sp,
                lineHeight = if (compact) 12.sp else 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (expanded) 2 else 1,
            )
        }
    }
}

// The channel archive is counted in days; only past programmes inside that window can be replayed.
internal fun canReplay(channel: Media, programme: Programme, now: Long): Boolean =
    channel.archive > 0 && programme.start < now && programme.start >= now - channel.archive * 86_400_000L

/**
 * The compact form gives the day number and short month; the long form adds the full weekday. Both
 * use the device's default locale and time zone.
 */
internal fun guideDate(time: Long, compact: Boolean): String =
    DateTimeFormatter.ofPattern(if (compact) "d MMM" else "EEEE d MMMM", Locale.getDefault())
        .format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()))
private fun MutableState<Pair<String, Int>>.updateSelection(pair: Pair<String, Int>) { value = pair }
private fun latestCallback(
state: State<(Int, Media) -> Unit>,): (Int, Media) -> Unit = state.value
