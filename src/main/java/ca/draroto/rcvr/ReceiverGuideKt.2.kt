package ca.draroto.rcvr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Channel grid of the guide: a timeline header above one programme row per channel.
@Composable
private fun GuideMatrix(
    modifier: Modifier,
    channels: List<Media>,
    schedules: Map<String, List<Programme>>,
    start: Long,
    end: Long,
    slots: Int,
    channelWidth: Dp,
    rowHeight: Dp,
    compact: Boolean,
    tv: Boolean,
    now: Long,
    appearance: GuideAppearance,
    playbackPoint: Long?,
    selected: GuideChoice,
    favorites: Set<String>,
    enabled: Boolean,
    edgeFocus: Pair<String, Int>?,
    onClearEdgeFocus: () -> Unit,
    onGridFocus: (Boolean) -> Unit,
    onPage: (Int, Media?) -> Unit,
    onSelection: (GuideChoice) -> Unit,
    onPlay: (GuideChoice) -> Unit,
    onFavorite: (Media) -> Unit,
) {
    val shape = RoundedCornerShape(if (compact) 13.dp else 7.dp)
    val headerHeight = if (compact) 33.dp else if (tv) 22.dp else 32.dp
    val listState = rememberLazyListState()
    var gridFocused by remember { mutableStateOf(tv) }
    // A new page is detected only by a change of its first channel id. A page starting with the
    // same channel keeps its scroll position.
    val firstVisibleChannelId = channels.firstOrNull()?.id

    // Jump back to the top whenever a new page of channels is shown.
    LaunchedEffect(firstVisibleChannelId) {
        listState.scrollToItem(0)
    }

    // The pointerInput block below is keyed on Unit and never restarts, so it reads onPage through
    // this state to always call the latest callback.
    val latestOnPage by rememberUpdatedState(onPage)
    val gridModifier = when {
        // Swipe paging applies only on touch and only while enabled. On TV, paging arrives through
        // each row's onPage instead.
        !tv && enabled -> Modifier.pointerInput(Unit) {
            var totalDrag = 0f
            detectHorizontalDragGestures(
                onDragStart = { totalDrag = 0f },
                onDragEnd = {
                    // A swipe longer than 48dp pages back (right swipe) or forward (left swipe).
                    if (abs(totalDrag) > 48.dp.toPx()) {
                        // A positive total means a drag to the right, which pages back (-1). A
                        // swipe carries no channel, so null is passed.
                        latestOnPage(if (totalDrag > 0f) -1 else 1, null)
                    }
                },
                onHorizontalDrag = { change, dragAmount ->
                    change.consume()
                    totalDrag += dragAmount
                },
            )
        }
        else -> Modifier
    }

    BoxWithConstraints(
        modifier = modifier
            .clip(shape)
            .background(ReceiverColors.Panel.copy(alpha = 0.85f))
            .border(1.dp, ReceiverColors.Edge, shape)
            .then(gridModifier),
    ) {
        // For example, 400dp wide with a 100dp channel column and 4 slots gives 75dp per slot.
        val slotWidth = (maxWidth - channelWidth) / slots

        Column(modifier = Modifier.fillMaxSize()) {
            GuideTimeline(
                start = start,
                end = end,
                visibleSlots = slots,
                channelWidth = channelWidth,
                slotWidth = slotWidth,
                height = headerHeight,
                compact = compact,
                now = now,
                appearance = appearance,
                playbackPoint = playbackPoint,
            )

            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .onFocusChanged { focus ->
                        if (gridFocused != focus.hasFocus) {
                            gridFocused = focus.hasFocus
                            onGridFocus(focus.hasFocus)
                        }
                    },
            ) {
                // Keying by id keeps each row's state with its channel across pages. Ids must be
                // unique within the list, or LazyColumn fails.
                items(channels, key = { media -> media.id }) { channel ->
                    ProgrammeRow(
                        channel = channel,
                        schedule = schedules[channel.id].orEmpty(),
                        start = start,
                        end = end,
                        selected = selected,
                        now = now,
                        starred = channel.id in favorites,
                        playbackPoint = playbackPoint,
                        edgeFocusIndex = edgeFocus.takeIf { it?.first == channel.id }?.second,
                        onClearEdgeFocus = onClearEdgeFocus,
                        onPage = { direction -> onPage(direction, channel) },
                        onSelection = onSelection,
                        onPlay = onPlay,
                        onFavorite = onFavorite,
                        channelWidth = channelWidth,
                        rowHeight = rowHeight,
                        compact = compact,
                        slotWidth = slotWidth,
                        appearance = appearance,
                        tv = tv,
                        interactive = enabled,
                    )
                }
            }
        }
    }
}
