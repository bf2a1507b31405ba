package ca.draroto.rcvr

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

private class GuideMatrixItem(
    val items: List<Media>,
    val schedules: Map<String, List<Programme>>,
    val start: Long,
    val end: Long,
    val rowHeight: Dp,
    val channelWidth: Dp,
    val compact: Boolean,
    val tv: Boolean,
    val appearance: GuideAppearance,
    val favorites: Set<String>,
    val selected: GuideChoice?,
    val enabled: Boolean,
    val onSelection: (GuideChoice) -> Unit,
    val onPlay: (GuideChoice) -> Unit,
    val onFavorite: (Media) -> Unit,
    val slots: Int,
    val timelineWidth: Dp,
    val edgeFocus: Pair<String, Int>?,
    val onClearEdgeFocus: () -> Unit,
    val onPage: (String, Int) -> Unit,
    val now: Long,
    val initialFocusState: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val media = items[index]
        val schedule = schedules[media.id]
        // Keep only programmes that overlap the [start, end) window, ordered by start time. A
        // channel with no schedule gets an empty list. The result is recomputed only when the
        // schedule or the window changes.
        val programmes = remember(schedule, start, end) {
            (schedule ?: emptyList())
                .filter { it.end > start && it.start < end }
                .sortedBy { it.start }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .height(rowHeight),
            verticalAlignment = Alignment.Top,
        ) {
            GuideChannel(
                item = media,
                width = channelWidth,
                compact = compact,
                tv = tv,
                showLogo = appearance.logos,
                favorite = media.id in favorites,
                selected = selected?.channel?.id == media.id,
            )
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clipToBounds(),
                contentAlignment = Alignment.TopStart,
            ) {
                if (programmes.isEmpty()) {
                    // An empty row still gets one full-width cell, matched on channel alone, so
                    // the channel stays selectable and playable.
                    val currentSelection = selected?.channel?.id == media.id
                    GuideCell(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(1.dp),
                        programme = null,
                        selected = currentSelection,
                        compact = compact,
                        tv = tv,
                        enabled = enabled,
                        replayAvailable = false,
                        onSelect = { onSelection(GuideChoice(media, null)) },
                        onPlay = { onPlay(GuideChoice(media, null)) },
                        onFavorite = { onFavorite(media) },
                    )
                }
                programmes.forEachIndexed { programmeIndex, programme ->
                    key(programme.start) {
                        // Clamp to the window so a programme that runs past either edge is drawn
                        // only for its visible part. For example, with a 0..7,200,000 window, a
                        // 600dp timeline and a programme running 1,800,000..9,000,000, the cell is
                        // 450dp wide at a 150dp offset.
                        val visibleStart = max(start, programme.start)
                        val visibleEnd = min(end, programme.end)
                        val cellWidth = timelineWidth * ((visibleEnd - visibleStart).toFloat() / (end - start))
                        val cellOffset = timelineWidth * ((visibleStart - start).toFloat() / (end - start))
                        val choice = GuideChoice(media, programme)
                        val focusRequester = remember { FocusRequester() }
                        // After paging, focus the last cell when moving back, otherwise the first one.
                        val edgeTarget = programmeIndex == if (edgeFocus?.second?.let { it < 0 } == true) {
                            programmes.lastIndex
                        } else {
                            0
                        }
                        // Only the row that paged takes edge focus. The effect reruns when the
                        // window or the request changes, and it clears the request afterwards so
                        // later recompositions don't steal focus again.
                        if (edgeFocus?.first == media.id && edgeTarget) {
                            LaunchedEffect(start, edgeFocus) {
                                focusRequester.requestFocus()
                                onClearEdgeFocus()
                            }
                        }
                        // A programme counts as selected when both the channel id and the
                        // programme start time match.
                        val selectedProgramme = selected?.channel?.id == media.id &&
                            selected?.programme?.start == programme.start
                        // Initial focus applies only until the user first selects a cell, because
                        // onSelect clears the flag.
                        if (initialFocusState.value && enabled && selectedProgramme) {
                            ReceiverTvFocus(focusRequester)
                        }
                        GuideCell(
                            modifier = Modifier
                                .offset(x = cellOffset)
                                .width(cellWidth)
                                .fillMaxHeight()
                                .padding(1.dp)
                                .focusRequester(focusRequester)
                                .onPreviewKeyEvent { event ->
                                    if (!tv || event.type != KeyEventType.KeyDown) {
                                        // Off TV, and for key-up events, the event is passed on
                                        // untouched.
                                        false
                                    } else if (event.key == Key.DirectionLeft && programmeIndex == 0) {
                                        onPage(media.id, -1)
                                        // Consuming the key stops default focus movement from
                                        // leaving the row while the guide pages.
                                        true
                                    } else if (event.key == Key.DirectionRight &&
                                        programmeIndex == programmes.lastIndex
                                    ) {
                                        onPage(media.id, 1)
                                        true
                                    } else {
                                        false
                                    }
                                },
                            programme = programme,
                            selected = selectedProgramme,
                            compact = compact,
                            tv = tv,
                            enabled = enabled,
                            replayAvailable = canReplay(media, programme, now),
                            onSelect = {
                                onSelection(choice)
                                initialFocusState.value = false
                            },
                            onPlay = { onPlay(choice) },
                            onFavorite = { onFavorite(media) },
                        )
                    }
                }
                // Drawn after the cells so the slot lines sit on top of them. Only slots - 1
                // interior lines are drawn; with 4 slots on 600px they fall at 150, 300 and 450.
                Canvas(Modifier.matchParentSize()) {
                    val slotWidth = size.width / slots
                    repeat(slots - 1) { slot ->
                        drawLine(
                            color = ReceiverColors.edge.copy(alpha = .72f),
                            start = Offset(slotWidth * (slot + 1), 0f),
                            end = Offset(slotWidth * (slot + 1), size.height),
                            strokeWidth = 1f,
                        )
                    }
                }
            }
        }
        // The 1dp divider sits outside the fixed-height Row, so each item is rowHeight plus 1dp
        // tall.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ReceiverColors.edge)
        )
    }
}
