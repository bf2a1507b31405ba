package ca.draroto.rcvr

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.LongRange

/**
 * Shifts the guide start by [slots] × [direction] half-hour steps, clamped to [range].
 * When the start actually moves, the focused cell is remembered (or cleared when no
 * [media] is given) before the new start is reported.
 */
private fun page(
    start: Long,
    slots: Int,
    range: LongRange,
    onStartChange: (Long) -> Unit,
    focus: MutableState<Pair<String, Int>?>,
    direction: Int,
    media: Media? = null,
) {
    // Times are in milliseconds and 1_800_000 is half an hour. For example, 4 slots with direction
    // -1 moves the start back 7_200_000 (two hours) before clamping to range.
    val target = (slots * direction * 1_800_000L + start).coerceIn(range)
    // When clamping leaves the start unchanged, focus and the callback are left alone, so paging
    // at an edge of range does nothing.
    if (target != start) {
        // The pair holds the media id and the paging direction. Without media, any remembered
        // focus is cleared.
        focus.value = if (media != null) media.id to direction else null
        onStartChange(target)
    }
}

/** A small legend entry: a diamond or dot swatch in [tint], followed by its label. */
@Composable
private fun Legend(
    label: String,
    tint: Color,
    diamond: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Canvas(Modifier.size(5.dp)) {
            if (diamond) {
                val path =
                    Path().apply {
                        // Joining the edge midpoints, clockwise from the top, draws a diamond
                        // inside the 5 dp square.
                        moveTo(center.x, 0f)
                        lineTo(size.width, center.y)
                        lineTo(center.x, size.height)
                        lineTo(0f, center.y)
                        close()
                    }
                drawPath(path, tint)
            } else {
                drawCircle(tint)
            }
        }
        Text(tr(label), color = ReceiverColors.muted, fontSize = 8.sp)
    }
}

/**
 * A dialog whose body is a lazy list built by content. Its only button dismisses it.
 */
@Composable
fun ReceiverPicker(
    title: String,
    onDismiss: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ReceiverButton(onDismiss, tr("Fermer")) },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 330.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = content,
            )
        },
        containerColor = ReceiverColors.panel,
    )
}
