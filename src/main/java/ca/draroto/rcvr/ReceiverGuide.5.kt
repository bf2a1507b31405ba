package ca.draroto.rcvr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one programme cell of the guide: its focus and click handling, its colours,
// and its title and broadcast time.
@Composable
private fun GuideCell(
    modifier: Modifier,
    programme: Programme?,
    selected: Boolean,
    compact: Boolean,
    tv: Boolean,
    enabled: Boolean,
    replay: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Remembers the last focus state so a focus change can be compared with the previous one
    // before it is overwritten.
    var focused by remember { mutableStateOf(false) }
    // A selected cell and a focused cell look the same.
    val highlighted = selected || focused
    val shape = RoundedCornerShape(if (compact) 4.dp else 3.dp)
    // onFocus runs only when focus arrives while the stored flag is still false and the cell is
    // enabled, so repeated focus events do not refire it. Clip comes before background so the fill
    // follows the rounded shape, and the ink border appears only on tv.
    Column(
        modifier = modifier
            .onFocusChanged { if (it.isFocused && !focused && enabled) onFocus(); focused = it.isFocused }
            .clip(shape)
            .background(if (highlighted) ReceiverColors.tint else ReceiverColors.tile)
            .then(if (focused && tv) Modifier.border(1.dp, ReceiverColors.ink, shape) else Modifier)
            .combinedClickable(
                enabled = enabled,
                onClick = onClick,
                onLongClick = onLongClick,
                role = Role.Button,
            )
            .padding(horizontal = if (compact) 9.dp else 5.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // The text flips to the background colour so it stays readable on the tint.
        val textColor = if (highlighted) ReceiverColors.background else ReceiverColors.ink
        // With no programme, the cell shows the live-viewing label instead of a title.
        Text(
            programme?.title ?: tr("Regarder en direct"),
            color = textColor,
            fontSize = if (tv) 9.sp else 12.sp,
            fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Medium,
            lineHeight = if (tv) 11.sp else 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (programme != null) {
            // The replay mark is appended after the time.
            val suffix = if (replay) "  ↶" else ""
            Text(
                broadcastTime(programme.start) + suffix,
                color = if (highlighted) textColor.copy(alpha = .74f) else ReceiverColors.muted,
                fontSize = if (compact) 10.sp else if (tv) 8.sp else 10.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = if (compact) 12.sp else 12.sp,
                maxLines = 1,
            )
        }
    }
}
