package ca.draroto.rcvr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Draws the playback and current-time markers over the guide matrix canvas.
private fun DrawScope.drawGuideTimeLines(
    headerHeight: Dp,
    appearance: GuideAppearance,
    playbackTime: Long?,
    now: Long,
    start: Long,
    end: Long,
    tv: Boolean,
) {
    // The marker sits 4dp above the header's bottom edge, and the line runs from there to the
    // canvas bottom.
    val y = headerHeight.toPx() - 4.dp.toPx()

    // A vertical line at [time] topped by a diamond or a dot, drawn only when the time is inside [start, end).
    fun line(time: Long, color: Color, diamond: Boolean) {
        if (start <= time && time < end) {
            // Position is proportional to the visible span; with start 0, end 3,600,000, time
            // 900,000 and width 800, x is 200. The range check above ensures end > start, so this
            // never divides by zero.
            val x = (time - start).toFloat() / (end - start) * size.width
            val marker = (if (tv) 3.3 else 1.8).dp.toPx()
            drawLine(
                color,
                Offset(x, y),
                Offset(x, size.height),
                strokeWidth = (if (tv) 1.4 else 0.65).dp.toPx(),
            )
            if (diamond) {
                val path = Path()
                path.moveTo(x, y - marker)
                path.lineTo(x + marker, y)
                path.lineTo(x, y + marker)
                path.lineTo(x - marker, y)
                path.close()
                drawPath(path, color)
                // Returning here keeps a diamond marker from also getting the dot.
                return
            }
            drawCircle(color, marker, Offset(x, y))
        }
    }

    // The playback line is drawn first, so the current-time line paints over it when both fall at
    // the same x.
    if (appearance.playbackLine && playbackTime != null) {
        line(playbackTime, ReceiverColors.amber, true)
    }
    if (appearance.currentLine) {
        line(now, ReceiverColors.tint, false)
    }
}

// Draws one channel row in the guide, with its logo, number, favorite marker and name.
@Composable
private fun GuideChannel(
    media: Media,
    width: Dp,
    compact: Boolean,
    tv: Boolean,
    showLogo: Boolean,
    favorite: Boolean,
    selected: Boolean,
) {
    Row(
        Modifier
            .width(width)
            .fillMaxHeight()
            .background(if (selected) ReceiverColors.tile else ReceiverColors.panel)
            .padding(horizontal = if (compact) 6.dp else 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank image URL skips the logo entirely, so no empty slot is reserved.
        if (showLogo && media.image.isNotBlank()) {
            AsyncImage(
                model = media.image,
                contentDescription = null,
                modifier = Modifier.size(if (compact) 20.dp else 23.dp),
            )
        }
        // Weight takes the remaining width so long names ellipsize instead of pushing the row
        // wider.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    media.number.ifBlank { media.id },
                    color = ReceiverColors.muted,
                    fontSize = if (compact) 10.sp else 8.sp,
                    lineHeight = 11.sp,
                    maxLines = 1,
                )
                if (favorite) {
                    Spacer(Modifier.width(4.dp))
                    ReceiverIcon(ReceiverSymbol.StarFill, 9.dp, ReceiverColors.amber)
                }
            }
            Text(
                media.name,
                color = ReceiverColors.ink,
                fontSize = if (tv) 9.sp else 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
