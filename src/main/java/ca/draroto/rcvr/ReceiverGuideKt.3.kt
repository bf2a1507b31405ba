package ca.draroto.rcvr

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Guide matrix content laid out inside a BoxWithConstraints: the header row with the
// time labels, the channel list and the canvas drawn over the programme area.
@Composable
private fun BoxWithConstraintsScope.guideMatrixContent(
    media: List<Media>,
    extras: Map<String, Pair<WeatherDecision, TrailerDecision>>,
    nowMillis: Long?,
    offsetMillis: Long,
    selectedIds: Set<String>,
    pinned: Pair<String, Long>?,
    compact: Boolean,
    appearance: GuideAppearance,
    highlight: Boolean,
    onPick: (Long) -> Unit,
    onHold: (Pair<String, Long>) -> Unit,
    onClear: (String) -> Unit,
    onDismiss: () -> Unit,
    onAction: (Meta, GuideKey) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    listState: LazyListState,
    labelWidth: Dp,
    headerHeight: Dp,
    rowHeight: Dp,
    startMillis: Long,
    spanMillis: Long,
    columns: Int,
    choice: GuideChoice,
    choosing: Boolean,
    focusedProgram: MutableState<String?>,
) {
    // Clamped to at least 1.dp so the row cells and the canvas never get a zero or negative width
    // when the label column is as wide as the box. For example, maxWidth 300.dp with labelWidth
    // 320.dp gives 1.dp.
    val guideWidth = (maxWidth - labelWidth).coerceAtLeast(1.dp)

    Column {
        Row(modifier = Modifier.fillMaxWidth().height(headerHeight).background(ReceiverColors.panel), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Chaînes").uppercase(Locale.getDefault()), color = ReceiverColors.muted, fontSize = if (compact) 10.sp else 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.15.sp, maxLines = 1, modifier = Modifier.width(labelWidth).padding(horizontal = 10.dp))
            // Each column takes an equal weight of the width left after the label column. With
            // columns = 4, the labels read start, +30, +60 and +90 minutes.
            repeat(columns) { column ->
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(1.dp).height(headerHeight * 0.43f).background(ReceiverColors.edge))
                    Text(
                        // Header labels are half an hour apart.
                        text = broadcastTime(column * 1_800_000L + startMillis),
                        color = ReceiverColors.muted,
                        fontSize = if (compact) 10.sp else 8.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(ReceiverColors.edge))
        // Remembered per callback so the modifier is rebuilt only when onFocusChange changes.
        // hasFocus is true while any row inside the list holds focus.
        val listFocus = remember(onFocusChange) { Modifier.onFocusChanged { onFocusChange(it.hasFocus) } }
        LazyColumn(modifier = Modifier.fillMaxSize().then(listFocus).focusGroup(), state = listState) {
            // Keying by id keeps row state and focus with the same media when the list changes.
            // LazyColumn rejects duplicate keys, so ids must be unique.
            items(media, key = { it.id }) { item ->
                GuideMatrixRow(
                    item,
                    extras,
                    startMillis,
                    spanMillis,
                    rowHeight,
                    labelWidth,
                    compact,
                    highlight,
                    appearance,
                    selectedIds,
                    choice,
                    choosing,
                    onPick,
                    onHold,
                    onClear,
                    columns,
                    guideWidth,
                    pinned,
                    onDismiss,
                    onAction,
                    offsetMillis,
                    focusedProgram,
                )
            }
        }
    }
    // Declared after the Column, so it is drawn on top of the rows. CenterEnd with guideWidth
    // keeps it over the programme area only, right of the label column. It spans the full height,
    // including the header, so headerHeight is passed for the drawing to offset against.
    Canvas(Modifier.align(Alignment.CenterEnd).width(guideWidth).fillMaxHeight()) {
        drawGuideCanvas(headerHeight, appearance, nowMillis, offsetMillis, startMillis, spanMillis, compact, this)
    }
}
