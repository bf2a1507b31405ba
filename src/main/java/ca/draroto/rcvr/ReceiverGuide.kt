/*
 * Renders a TV programme guide screen in Compose: a header with the clock and an optional player
 * preview, a toolbar for choosing channel lists and paging through time, a grid of channels
 * against time, and a details panel for the chosen programme. ReceiverGuide holds the two sheet
 * flags and the pending edge-focus pair, and passes them as MutableState to ReceiverGuideContent.
 * It also shows bottom-sheet pickers for channel lists and dates. ReceiverGuideContent sizes the
 * layout and the visible window of half-hour slots. GuideMatrix then draws one ProgrammeRow per
 * channel, and each row is drawn by a GuideMatrixItem that places cells in proportion to their
 * times. Paging goes through page, which clamps the new start to a week either side of the clock
 * and records which channel and direction should get focus back; that channel's row then focuses
 * its first or last cell and clears the pair.
 */
package ca.draroto.rcvr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.sp
import kotlin.ranges.LongRange
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import coil.compose.AsyncImage
import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.focusRequester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.key
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlin.math.max
import kotlin.math.min

/**
 * Top-level guide screen. It keeps three pieces of local state across recompositions: whether the
 * channel-list sheet is open, whether the date sheet is open, and the pending focus pair of
 * channel id and paging direction. The content receives all three as MutableState, so its buttons
 * and paging can write them directly. The two sheets are composed after the content, so they
 * appear over it only while their flag is true.
 */
@Composable
fun ReceiverGuide(
    channels: List<Media>,
    categories: List<String>,
    schedules: Map<String, List<Programme>>,
    selectedLists: List<String>,
    favorites: Set<String>,
    windowStart: Long,
    now: Long,
    choice: GuideChoice?,
    playback: GuidePlayback?,
    owner: PlayerSurfaceOwner,
    busy: Boolean,
    enabled: Boolean,
    appearance: GuideAppearance,
    detailFocus: FocusRequester,
    detailFocusRequest: Int,
    refreshing: Boolean,
    unavailable: Boolean,
    catalogueFailed: Boolean,
    onRefresh: () -> Unit,
    onWindow: (Long) -> Unit,
    onLists: (List<String>) -> Unit,
    onSelection: (GuideChoice) -> Unit,
    onPlay: (GuideChoice, Boolean) -> Unit,
    onLive: (Media) -> Unit,
    onFavorite: (Media) -> Unit,
    onExpand: () -> Unit,
    onGridFocus: (Boolean) -> Unit
) {
    // Passed to the content as its dense flag. That flag selects the tighter TV sizes and becomes
    // the tv flag of the grid, which turns on key-driven paging.
    val television = isTelevision()
    val listsDialog = remember { mutableStateOf(false) }
    val dateDialog = remember { mutableStateOf(false) }
    // Holds the channel id and the paging direction (-1 back, 1 forward) set by page. The row of
    // that channel uses the pair to move focus to its last or first cell, then sets it back to
    // null.
    val activeBroadcast = remember { mutableStateOf<Pair<String, Int>?>(null) }

    // The BoxWithConstraints scope is passed on, so the content can read maxWidth and maxHeight to
    // choose the compact and short-screen layouts.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The background colour fills the whole screen behind the content column.
        Column(Modifier.fillMaxSize().background(ReceiverColors.background)) {
            // Arguments are positional. busy becomes channelsLoading and catalogueFailed becomes
            // canRefresh. The details panel's open action is mapped to onLive with the chosen
            // channel, so the programme is dropped.
            ReceiverGuideContent(
                television, appearance, windowStart, now, choice, channels, schedules, refreshing, unavailable, busy,
                playback, favorites, enabled, onGridFocus, onWindow, onSelection, onPlay, onFavorite, detailFocus,
                detailFocusRequest, { onLive(it.channel) }, owner, onExpand, selectedLists, listsDialog, activeBroadcast,
                dateDialog, onRefresh, catalogueFailed, this@BoxWithConstraints
            )
        }
    }

    // Channel-list sheet. Each row toggles one list and reports the whole new selection through
    // onLists.
    if (listsDialog.value) {
        ReceiverPicker(
            title = tr("Listes de chaînes"),
            onDismiss = { listsDialog.value = false },
            items = remember(categories, selectedLists, onLists) {
                {
                    // The two special lists come first, then the catalogue categories. distinct
                    // drops a category that repeats a special name or another category, so each
                    // name gets exactly one row.
                    val options = (listOf("Favoris", "Toutes les chaînes") + categories).distinct()
                    items(options) { category ->
                        val active = category in selectedLists
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .pointerHover()
                                .selectable(
                                    selected = active,
                                    enabled = true,
                                    role = Role.Button,
                                    interactionSource = null,
                                    indication = null
                                ) {
                                    // Tapping an active entry removes it, but if that would leave
                                    // nothing, the entry stays, so this path never empties the
                                    // selection. Tapping an inactive entry adds it and then
                                    // collapses the result. If "Toutes les chaînes" is now
                                    // present, only it remains; otherwise, if "Favoris" is
                                    // present, only it remains; otherwise the ordinary categories
                                    // are kept together. Example: ["Sport"] plus "Cinéma" gives
                                    // ["Sport", "Cinéma"], while ["Sport"] plus "Favoris" gives
                                    // ["Favoris"].
                                    onLists(
                                        if (active) {
                                            (selectedLists - category).ifEmpty { listOf(category) }
                                        } else {
                                            (selectedLists + category).let { value ->
                                                when {
                                                    "Toutes les chaînes" in value -> listOf("Toutes les chaînes")
                                                    "Favoris" in value -> listOf("Favoris")
                                                    else -> value.distinct()
                                                }
                                            }
                                        }
                                    )
                                }
                                .padding(horizontal = 18.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The checkbox has no handler of its own. The row's selectable
                            // modifier handles the tap for the whole line.
                            Checkbox(active, null)
                            Icon(categoryIcon(category), null, tint = ReceiverColors.tint, modifier = Modifier.size(20.dp))
                            Text(
                                tr(category),
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
            }
        )
    }

    // Date sheet with fifteen days around today, listed from a week ahead down to a week back.
    if (dateDialog.value) {
        ReceiverPicker(
            title = tr("Choisir une date"),
            onDismiss = { dateDialog.value = false },
            items = remember(now, onWindow) {
                {
                    // Today is computed in the device's time zone, so the list of days and their
                    // boundaries follow local midnight.
                    val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
                    // -7..7 reversed yields 7, 6, …, -7, which puts future days at the top of the
                    // sheet.
                    val dates = (-7..7).toList().reversed()
                    items(dates) { offset ->
                        val date = today.plusDays(offset.toLong())
                        // Start and end are local midnights converted to epoch milliseconds.
                        // Computing the next midnight from the date keeps the span right on days
                        // whose length differs from GUIDE_DAY, such as days with a clock change.
                        val starts = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        val ends = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        // Marks the row for the day that contains the current clock, not the day
                        // being viewed. For example, after picking yesterday, today's row still
                        // carries the check.
                        val active = now >= starts && now < ends
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .pointerHover()
                                .selectable(
                                    selected = active,
                                    enabled = true,
                                    role = Role.Button,
                                    interactionSource = null,
                                    indication = null
                                ) {
                                    // The chosen midnight goes straight to onWindow rather than
                                    // through page, so no focus pair is recorded. The sheet then
                                    // closes itself.
                                    onWindow(starts)
                                    dateDialog.value = false
                                }
                                .clearAndSetSemantics {}
                                .background(if (active) ReceiverColors.tint.copy(.14f) else Color.Transparent)
                                .padding(horizontal = 18.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Shows the day in the locale's short date style.
                            Text(
                                date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)),
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            // Only the row for today gets the trailing check mark.
                            if (active) Icon(Icons.Filled.Check, null, tint = ReceiverColors.tint, modifier = Modifier.size(20.dp))
                        }
                    }
                }
            }
        )
    }
}

/**
 * Bottom sheet used by both pickers. It holds a lazy list whose first item is the title, followed
 * by the rows that the caller's LazyListScope lambda adds.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ReceiverPicker(
    title: String,
    onDismiss: () -> Unit,
    items: LazyListScope.() -> Unit
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping half
    // open.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ReceiverColors.panel
    ) {
        // The list gets its own remembered scroll state. Because a closed sheet leaves
        // composition, each opening starts at the top.
        LazyColumn(

            Modifier.fillMaxWidth().padding(bottom = 18.dp),
            rememberLazyListState()
        ) {
            item {
                Text(
                    title,
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().padding(start = 28.dp, end = 28.dp, bottom = 12.dp)
                )
            }
            // Runs inside the same LazyColumn scope, so the caller's rows scroll together with the
            // title.
            items()
        }
    }
}

/**
 * One day in milliseconds, 86,400,000. canReplay multiplies a channel's archive day count by it.
 */
const val GUIDE_DAY = 24L * 60L * 60_000L

/**
 * One guide column of time, 1,800,000 ms. Windows, paging steps, header labels and slot separator
 * lines are all counted in these units.
 */
const val HALF_HOUR = 30L * 60_000L

// Rounds a timestamp down to the start of its half-hour slot.
fun guideAlignment(time: Long): Long = time / HALF_HOUR * HALF_HOUR

/**
 * Formats an epoch-millisecond time as 24-hour hours and minutes in the default locale and time
 * zone. A new formatter is built on every call.
 */
fun broadcastTime(time: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time))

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
    // Example: start at 20:00 with slots 4 and direction -1 gives 18:00. coerceIn pulls it back to
    // range.first if it would pass the one-week limit.
    val target = (slots * direction * HALF_HOUR + start).coerceIn(range)
    // When the start already sits at the edge, the clamped target equals it, so neither the focus
    // pair nor the callback is touched. A repeated press at the limit does nothing.
    if (target != start) {
        // GuideMatrixItem reads this sign to pick the last cell after moving back and the first
        // cell after moving forward.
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
    // Swatch and label sit 8dp apart, in the same colours drawGuideTimeLines uses for its markers.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The diamond's corners are the midpoints of the 5dp box edges, the same shape as the
        // playback marker in the grid.
        Canvas(Modifier.size(5.dp)) {
            if (diamond) {
                val path =
                    Path().apply {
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
 * Small player window at the given width with a 16:9 ratio. It shows a live or catch-up badge at
 * the top left and a full-screen button at the bottom right. Compact layouts get a larger corner
 * radius, more padding, a larger badge and button hit size, and no channel name.
 */
@Composable
private fun GuidePreview(
    playback: GuidePlayback,
    owner: PlayerSurfaceOwner,
    width: Dp,
    compact: Boolean,
    enabled: Boolean,
    onExpand: () -> Unit
) {
    val shape = RoundedCornerShape(if (compact) 12.dp else 7.dp)
    Box(
        Modifier
            .width(width)
            .aspectRatio(16f / 9f)
            .clip(shape)
            .background(ReceiverColors.panel)
            .border(1.dp, ReceiverColors.edge, shape)
    ) {
        // The player surface fills the box first. The gradient, badge and controls are stacked
        // over it in the order they are declared.
        PlayerSurface(owner, Modifier.fillMaxSize(), true)
        // Darkens the top and bottom edges so the badge and controls stay readable
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.00f to Color.Black.copy(0.28f),
                    0.25f to Color.Transparent,
                    0.65f to Color.Transparent,
                    1.00f to Color.Black.copy(0.55f)
                )
            )
        )
        // Archive playback is labelled as deferred in amber; any other playback is labelled as
        // live in the tint colour.
        ReceiverPlaybackBadge(
            if (playback.archive) "En différé" else "En direct",
            if (playback.archive) ReceiverColors.amber else ReceiverColors.tint,
            Modifier.align(Alignment.TopStart).padding(if (compact) 5.dp else 7.dp),
            if (compact) 9 else 8
        )
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(if (compact) 5.dp else 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // In compact mode a weighted Spacer takes the name's place, so the button stays at the
            // right edge.
            if (!compact) {
                Text(
                    playback.channel.name,
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            ReceiverButton(
                onExpand,
                icon = ReceiverSymbol.Expand,
                accessibilityLabel = tr("Plein écran"),
                hitSize = if (compact) 25.dp else 22.dp,
                fontSize = 11.sp,
                enabled = enabled
            )
        }
    }
}

/**
 * Pill-shaped label with a coloured dot. The size argument drives the text in sp and the dot in
 * dp. For example, size 10 gives 10sp text, an 11sp line height and a 4.6dp dot.
 */
@Composable
fun ReceiverPlaybackBadge(label: String, tint: Color, modifier: Modifier = Modifier, size: Int = 10) {
    Row(
        modifier = modifier
            .background(Color.Black.copy(0.77f), RoundedCornerShape(100))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // RoundedCornerShape(100) rounds each corner by 100 percent, so the square dot and the
        // badge background both become round.
        Box(Modifier.size((size * 0.46f).dp).background(tint, RoundedCornerShape(100)))
        // The label is upper-cased with the default locale and kept on one unwrapped line in bold
        // monospace.
        Text(tr(label).uppercase(Locale.getDefault()), color = ReceiverColors.ink, fontSize = size.sp, lineHeight = (size + 1).sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, softWrap = false, maxLines = 1)
    }
}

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
    // Markers sit 4dp above the bottom of the header. Each line runs from there to the bottom of
    // the canvas, across all rows.
    val y = headerHeight.toPx() - 4.dp.toPx()

    // A vertical line at [time] topped by a diamond or a dot, drawn only when the time is inside [start, end).
    fun line(time: Long, color: Color, diamond: Boolean) {
        // The window is half-open, so a time equal to end, which would map to the right edge, is
        // not drawn.
        if (start <= time && time < end) {
            // Example: a window of 20:00 to 22:00 and a time of 20:30 give 1,800,000 / 7,200,000 =
            // 0.25 of the canvas width.
            val x = (time - start).toFloat() / (end - start) * size.width
            // TV layouts use a 3.3dp marker radius and a 1.4dp stroke; other layouts use 1.8dp and
            // 0.65dp.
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
                // Returning here skips the dot, so each marker is either a diamond or a dot, not
                // both.
                return
            }
            drawCircle(color, marker, Offset(x, y))
        }
    }

    // The playback line is drawn first and the current-time line second. Where both fall on the
    // same spot, the current-time dot lies on top.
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
    // The channel header uses the panel colour, or the tile colour when its channel is the
    // selected one.
    Row(
        Modifier
            .width(width)
            .fillMaxHeight()
            .background(if (selected) ReceiverColors.tile else ReceiverColors.panel)
            .padding(horizontal = if (compact) 6.dp else 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A logo is loaded only when the appearance enables logos and the channel has a non-blank
        // image value.
        if (showLogo && media.image.isNotBlank()) {
            AsyncImage(
                model = media.image,
                contentDescription = null,
                modifier = Modifier.size(if (compact) 20.dp else 23.dp),
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the channel id when the number is blank.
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
    replayAvailable: Boolean,
    onSelect: () -> Unit,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
) {
    // Tracks this cell's own focus, separate from the selection passed in. A focused cell is
    // therefore highlighted even before the selection reaches it.
    var focused by remember { mutableStateOf(false) }
    val highlighted = selected || focused
    val shape = RoundedCornerShape(if (compact) 4.dp else 3.dp)
    // onFocusChanged comes first in the chain. It calls onSelect only when the cell goes from
    // unfocused to focused while enabled. The local flag is updated after that check, so repeated
    // focus events for an already focused cell do not select again.
    Column(
        modifier = modifier
            .onFocusChanged { if (it.isFocused && !focused && enabled) onSelect(); focused = it.isFocused }
            .clip(shape)
            .background(if (highlighted) ReceiverColors.tint else ReceiverColors.tile)
            .then(if (focused && tv) Modifier.border(1.dp, ReceiverColors.ink, shape) else Modifier)
            .combinedClickable(
                enabled = enabled,
                onClick = onPlay,
                onLongClick = onFavorite,
                role = Role.Button,
            )
            .padding(horizontal = if (compact) 9.dp else 5.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // Highlighted cells draw text in the background colour to contrast with the tint fill.
        val textColor = if (highlighted) ReceiverColors.background else ReceiverColors.ink
        // With no programme, the cell shows a watch-live label and no time line.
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
            // A cell whose programme can be replayed gets a trailing arrow after its start time.
            val suffix = if (replayAvailable) "  ↶" else ""
            Text(
                broadcastTime(programme.start) + suffix,
                color = if (highlighted) textColor.copy(alpha = .74f) else ReceiverColors.muted,
                fontSize = if (compact) 10.sp else if (tv) 8.sp else 10.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Details panel for the chosen channel and programme: a summary plus a row of actions. In compact
 * layouts the summary stacks above the buttons; otherwise the two sit side by side. Which play
 * actions appear depends on whether the programme is upcoming, airing or finished, and on
 * canReplay.
 */
@Composable
private fun GuideDetails(
    selection: GuideChoice,
    compact: Boolean,
    tv: Boolean,
    now: Long,
    windowStart: Long,
    starred: Boolean,
    enabled: Boolean,
    showSummary: Boolean,
    requester: FocusRequester,
    focusRequest: Int,
    onFavorite: () -> Unit,
    onPlay: (Boolean) -> Unit,
    onLive: () -> Unit,
) {
    // The programme is null when the channel has nothing in view. Both the summary and the buttons
    // handle that case.
    val program = selection.programme

    // The same container modifier serves both the Column branch and the Row branch below.
    val summaryModifier =
        Modifier
            .fillMaxWidth()
            .background(ReceiverColors.panel, RoundedCornerShape(if (tv) 6.dp else 12.dp))
            .border(1.dp, ReceiverColors.edge, RoundedCornerShape(if (tv) 6.dp else 12.dp))
            .padding(horizontal = if (tv) 11.dp else 12.dp, vertical = if (tv) 7.dp else 9.dp)

    // TV layouts use 24dp buttons with 9sp text; other layouts use 36dp and 11.5sp.
    val actionButtonHeight = if (tv) 24.dp else 36.dp
    val actionTextSize = if (tv) 9.sp else 11.5.sp

    // Arguments are positional. The callee's compact flag receives tv, its expanded flag receives
    // this compact flag, and its time receives windowStart, which supplies the date shown when
    // there is no programme.
    val summaryContent =
        @Composable { modifier: Modifier ->
            guideDetailsContent(
                tv,
                program,
                compact,
                showSummary,
                selection.channel,
                windowStart,
                modifier,
            )
        }
    val buttons =
        @Composable {
            Row(
                horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The favourite button carries the requester, so focus requests land on it.
                ReceiverButton(
                    onClick = onFavorite,
                    icon = if (starred) ReceiverSymbol.StarFill else ReceiverSymbol.Star,
                    accessibilityLabel =
                        tr(if (starred) "Retirer des favoris" else "Ajouter aux favoris"),
                    iconTint = if (starred) ReceiverColors.amber else null,
                    modifier = Modifier.focusRequester(requester),
                    enabled = enabled,
                    height = actionButtonHeight,
                    fontSize = actionTextSize,
                )
                // With no programme all three flags are false, so only the favourite button and a
                // "Regarder" button appear.
                val canCatchUp = program != null && canReplay(selection.channel, program, now)
                val upcoming = program != null && program.start > now
                val finished = program != null && program.end <= now
                // Upcoming and finished programmes offer a jump to the channel's live stream.
                if (upcoming || finished) {
                    ReceiverButton(
                        onClick = onLive,
                        label = tr("Direct"),
                        icon = ReceiverSymbol.Live,
                        enabled = enabled,
                        height = actionButtonHeight,
                        fontSize = actionTextSize,
                    )
                }
                // Play appears for airing programmes, and for finished ones only while they are
                // still in the archive. Its label switches to "Revoir" for finished programmes.
                // Upcoming programmes get no play button.
                if (!upcoming && (!finished || canCatchUp)) {
                    ReceiverButton(
                        onClick = { onPlay(false) },
                        label = tr(if (finished) "Revoir" else "Regarder"),
                        icon = ReceiverSymbol.Play,
                        prominent = true,
                        enabled = enabled,
                        height = actionButtonHeight,
                        fontSize = actionTextSize,
                    )
                }
                // Restart from the beginning is offered only while the programme is airing and its
                // start lies inside the archive window. onPlay(true) carries that request.
                if (canCatchUp && !finished) {
                    ReceiverButton(
                        onClick = { onPlay(true) },
                        label = tr("Depuis le début"),
                        icon = ReceiverSymbol.Restart,
                        enabled = enabled,
                        height = actionButtonHeight,
                        fontSize = actionTextSize,
                    )
                }
                // A finished programme outside the archive shows a plain note instead of any play
                // button.
                if (finished && !canCatchUp) {
                    Text(
                        tr("Reprise indisponible"),
                        color = ReceiverColors.muted,
                        fontSize = if (compact) 10.sp else 9.sp,
                        maxLines = 1,
                    )
                }
            }
        }

    if (compact) {
        Column(
            modifier = summaryModifier,
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            summaryContent(Modifier)
            buttons()
        }
    } else {
        Row(
            modifier = summaryModifier,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            summaryContent(Modifier.weight(1f))
            buttons()
        }
    }
    // Moves focus to the favourite button whenever a new focus request arrives.
    LaunchedEffect(focusRequest) {
        // Zero means no request. A new positive value restarts the effect and moves focus, but
        // only while the panel is enabled.
        if (focusRequest > 0 && enabled) {
            // Main.immediate runs the block at once when the effect is already on the main thread,
            // instead of posting it.
            withContext(Dispatchers.Main.immediate) {
                requestFocusOn(requester)
            }
        }
    }
}

/**
 * Summary block with three parts. A header line shows the upper-cased channel name, then either
 * the programme's time range or a date. Below come the title and, when enabled and present, the
 * description. With no programme, the title says that programming is unavailable.
 */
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
            // With a programme, the right side reads like "· 20:00 – 21:30". Without one, it shows
            // the date of the time argument in the short "d MMM" form.
            Text(
                if (programme != null) "·  ${broadcastTime(programme.start)} – ${broadcastTime(programme.end)}" else "·  ${guideDate(time, true)}",
                color = ReceiverColors.muted,
                fontSize = if (compact) 8.sp else 10.sp,
                maxLines = 1,
            )
        }
        // The title is 15sp when compact, 17sp when expanded and 22sp otherwise.
        Text(
            programme?.title ?: tr("Programmation indisponible"),
            color = ReceiverColors.ink,
            fontSize = if (compact) 15.sp else if (expanded) 17.sp else 22.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = if (compact) 17.sp else 23.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // isNullOrBlank covers both a missing programme and an empty description, so nothing is
        // drawn in either case.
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
    channel.archive > 0 && programme.start < now && programme.start >= now - channel.archive * GUIDE_DAY

/**
 * Formats a time as a local date in the default locale. The short form gives the day and
 * abbreviated month; the long form adds the weekday and uses the full month name.
 */
internal fun guideDate(time: Long, compact: Boolean): String =
    DateTimeFormatter.ofPattern(if (compact) "d MMM" else "EEEE d MMMM", Locale.getDefault())
        .format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()))
/**
 * Replaces the state's value with the given pair.
 */
private fun MutableState<Pair<String, Int>>.updateSelection(pair: Pair<String, Int>) { value = pair }
/**
 * Returns the callback the state holds at the moment of the call.
 */
private fun latestCallback(
state: State<(Int, Media) -> Unit>,): (Int, Media) -> Unit = state.value

/**
 * Arranges the whole guide: an optional header with title, clock, legend and preview, then the
 * toolbar and a refresh status row. Next comes the grid, or its empty or loading state, with the
 * details panel above or below it. Every size is derived from dense, compact and the constraints,
 * and the visible window comes from start and span. The paging and selection callbacks are wrapped
 * so the grid and the buttons share one pending-focus state.
 */
@Composable
private fun ReceiverGuideContent(
    dense: Boolean,
    appearance: GuideAppearance,
    start: Long,
    clock: Long,
    selected: GuideChoice?,
    channels: List<Media>,
    schedule: Map<String, List<Programme>>,
    refreshing: Boolean,
    unavailable: Boolean,
    channelsLoading: Boolean,
    playback: GuidePlayback?,
    favourites: Set<String>,
    enabled: Boolean,
    onGridFocus: (Boolean) -> Unit,
    onStartChange: (Long) -> Unit,
    onChannelClick: (GuideChoice) -> Unit,
    onChoose: (GuideChoice, Boolean) -> Unit,
    onFavourite: (Media) -> Unit,
    detailsFocus: FocusRequester,
    detailsFocusKey: Int,
    onOpen: (GuideChoice) -> Unit,
    surfaceOwner: PlayerSurfaceOwner,
    onFullscreen: () -> Unit,
    lists: List<String>,
    filtersOpen: MutableState<Boolean>,
    pendingFocus: MutableState<Pair<String, Int>?>,
    calendarOpen: MutableState<Boolean>,
    onRefresh: () -> Unit,
    canRefresh: Boolean,
    constraints: BoxWithConstraintsScope
) {
    // Compact requires a width under 600dp and a non-dense layout, so a dense layout is
    // non-compact at any width.
    val compact: Boolean = !dense && constraints.maxWidth < 600.dp
    val shortScreen: Boolean = constraints.maxHeight < 430.dp
    // A span of zero or less in the appearance means no override.
    val spanOverride: Int? = appearance.span.takeIf { it > 0 }
    // An override is capped at 4 slots on compact layouts and 6 elsewhere; without one, the span
    // is 3 or 4. Example: an override of 5 on a compact layout gives 4 slots, so end = start + 2
    // hours.
    val span: Int = if (spanOverride != null) {
        spanOverride.coerceAtMost(if (compact) 4 else 6)
    } else if (compact) 3 else 4
    // Each span step is half an hour
    val end: Long = start + span * HALF_HOUR
    // Browsing is limited to one week around the current time
    val guideWindow: LongRange = LongRange(guideAlignment(clock) - 604800000L, guideAlignment(clock) + 604800000L)
    // Example: a 1000dp-wide non-compact screen gives 283dp, under the 320dp cap. The header row
    // height is then this width times 9/16, matching the preview's aspect ratio.
    val previewWidth: Dp = (constraints.maxWidth * (if (compact) 0.41f else 0.283f)).coerceAtMost((if (dense) 290 else 320).dp)
    val channelWidth: Dp = (if (compact) 82 else (if (dense) 114 else 150)).dp
    // The appearance density is added in dp on top of the per-layout base row height.
    val rowHeight: Dp = ((if (compact) 53 else (if (dense) 35 else 52)) + appearance.density).dp
    val buttonHeight: Dp = (if (dense) 25 else 38).dp
    val gap: Dp = (if (dense) 7 else 8).dp
    val buttonText = (if (dense) 9 else 12).sp
    // A selection whose channel is no longer in the shown list is dropped. That hides the details
    // panel and the selected styling in the grid.
    val choice: GuideChoice? = selected?.let { c -> if (channels.any { it.id == c.channel.id }) c else null }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap)) {
        // Screens under 430dp tall lose the whole header row, preview included.
        if (!shortScreen) {
            Row(
                Modifier.fillMaxWidth()
                    .height(previewWidth * 9 / 16)
                    .padding(bottom = if (dense) 0.dp else 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 8.dp)
                ) {
                    Text(
                        tr("Guide TV"),
                        color = ReceiverColors.ink,
                        fontSize = (if (!compact && !dense) 46 else 32).sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-1.15).sp,
                        lineHeight = (if (!compact && !dense) 50 else 36).sp,
                        maxLines = 1
                    )
                    Text(
                        broadcastTime(clock),
                        color = ReceiverColors.muted,
                        fontSize = (if (compact) 12 else 11).sp,
                        fontWeight = FontWeight.Medium
                    )
                    // The legend lists only the lines the appearance actually draws.
                    if (!compact) {
                        Row(horizontalArrangement = Arrangement.spacedBy(13.dp)) {
                            if (appearance.currentLine) {
                                Legend("Heure actuelle", ReceiverColors.tint, false)
                            }
                            if (appearance.playbackLine) {
                                Legend("Point de lecture", ReceiverColors.amber, true)
                            }
                        }
                    }
                }
                // Without the preview, full screen falls back to a plain button. With no playback,
                // neither appears.
                if (appearance.preview && playback != null) {
                    GuidePreview(playback, surfaceOwner, previewWidth, compact, enabled, onFullscreen)
                } else if (playback != null) {
                    ReceiverButton(
                        onClick = onFullscreen,
                        label = tr("Plein écran"),
                        icon = ReceiverSymbol.Expand,
                        focusable = enabled,
                        height = buttonHeight
                    )
                }
            }
            if (dense) {
                Spacer(Modifier.height(1.dp))
            }
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Examples: two lists give "Listes (2)" once the count is formatted into the pattern,
            // one list gives its own name, and an empty list gives a generic label.
            val listLabel: String = if (lists.size > 1) {
                String.format(tr("Listes (%d)"), lists.size)
            } else if (lists.size == 1) {
                tr(lists.single())
            } else if (compact) {
                tr("Chaînes")
            } else {
                tr("Toutes les chaînes")
            }
            // filtersOpen is the state object remembered by ReceiverGuide, the same on every call,
            // so remembering the lambda without keys is enough.
            ReceiverButton(
                onClick = remember { { filtersOpen.value = true } },
                label = listLabel,
                icon = if (lists == listOf("Favoris")) ReceiverSymbol.StarFill else ReceiverSymbol.Filter,
                modifier = Modifier.widthIn(max = (if (compact) 108 else 180).dp),
                focusable = enabled,
                height = buttonHeight,
                fontSize = buttonText
            )
            Spacer(Modifier.weight(1f))

            val backLabel = tr("Reculer dans le guide")
            // Back is disabled once start is at or before the window's first moment. The lambda is
            // remembered with every value page reads, so it does not use a stale start.
            ReceiverButton(
                onClick = remember(start, span, guideWindow, onStartChange) {
                    { page(start, span, guideWindow, onStartChange, pendingFocus, -1) }
                },
                icon = ReceiverSymbol.Back,
                accessibilityLabel = backLabel,
                enabled = start > guideWindow.first,
                focusable = enabled,
                height = buttonHeight,
                fontSize = buttonText
            )

            // The date label follows the viewed start, not the clock.
            val dateLabel = guideDate(start, compact)
            ReceiverButton(
                onClick = remember { { calendarOpen.value = true } },
                label = dateLabel,
                icon = if (compact) null else ReceiverSymbol.Calendar,
                focusable = enabled,
                height = buttonHeight,
                fontSize = buttonText
            )

            val nextLabel = tr("Avancer dans le guide")
            // Forward stays enabled until start reaches the window's last moment.
            ReceiverButton(
                onClick = remember(start, span, guideWindow, onStartChange) {
                    { page(start, span, guideWindow, onStartChange, pendingFocus, 1) }
                },
                icon = ReceiverSymbol.Next,
                accessibilityLabel = nextLabel,
                enabled = start < guideWindow.last,
                focusable = enabled,
                height = buttonHeight,
                fontSize = buttonText
            )

            val nowLabel = tr("Maintenant")
            // Remembered with the clock, so a press uses the latest time.
            ReceiverButton(
                onClick = remember(onStartChange, clock) {
                    { jumpToNow(onStartChange, clock, pendingFocus) }
                },
                label = nowLabel,
                icon = ReceiverSymbol.Clock,
                focusable = enabled,
                height = buttonHeight,
                fontSize = buttonText
            )
        }

        // Whether any channel has a programme overlapping the visible window
        val hasProgrammes: Boolean = remember(channels, schedule, start, end) {
            // Half-open overlap test: a programme from 19:30 to 20:30 overlaps a 20:00 to 22:00
            // window, but one ending exactly at 20:00 does not.
            channels.any { media ->
                (schedule[media.id] ?: emptyList()).any { it.end > start && it.start < end }
            }
        }
        // The status row appears only when channels are listed but none has a programme in view,
        // and either a refresh is running or the guide is unavailable.
        if (channels.isNotEmpty() && !hasProgrammes && (refreshing || unavailable)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (refreshing) {
                    CircularProgressIndicator(Modifier.size(13.dp), strokeWidth = 2.dp)
                }
                Text(
                    tr(if (refreshing) "Actualisation du guide…" else "Guide indisponible"),
                    color = ReceiverColors.muted,
                    fontSize = if (dense) 9.sp else 11.sp
                )
                // The retry button appears only when no refresh is running.
                if (!refreshing) {
                    ReceiverButton(
                        onClick = onRefresh,
                        label = tr("Actualiser le guide"),
                        focusable = enabled,
                        height = buttonHeight,
                        fontSize = buttonText
                    )
                }
            }
        }

        // The details panel sits under the grid, or above it when the appearance asks for it.
        val details = @Composable {
        // Nothing is drawn in the panel's place while no choice is kept.
        if (choice != null) {
            val favourite: Boolean = favourites.contains(choice.channel.id)
            // The description is also hidden on short screens.
            val showSummary: Boolean = appearance.summary && !shortScreen
            // Each wrapper is remembered with its callback and the choice, so the details panel
            // receives a new lambda only when either one changes.
            val onFavouriteClick: () -> Unit = remember(onFavourite, choice) {
                { toggleFavourite(onFavourite, choice) }
            }
            val onChooseClick: (Boolean) -> Unit = remember(onChoose, choice) {
                { play: Boolean -> onChoose(choice, play) }
            }
            val onOpenClick: () -> Unit = remember(onOpen, choice) {
                { openChoice(onOpen, choice) }
            }
            // Arguments are positional: dense goes to tv, clock to now, start to windowStart, and
            // the open wrapper to onLive.
            GuideDetails(
                choice, compact, dense, clock, start, favourite, enabled, showSummary, detailsFocus,
                detailsFocusKey, onFavouriteClick, onChooseClick, onOpenClick
            )
        }
        }
        // Exactly one of this call and the one after the grid runs, depending on
        // detailsAboveGuide.
        if (appearance.detailsAboveGuide) details()
        // A spinner replaces the grid only while loading with nothing to show yet. Once channels
        // arrive they are shown, even if loading continues.
        if (channelsLoading && channels.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp), strokeWidth = 2.dp)
            }
        } else if (channels.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The empty message for a favourites-only selection differs from the one for
                    // any other selection.
                    Text(
                        tr(if (lists == listOf("Favoris")) "Aucune chaîne favorite" else "Aucune chaîne disponible"),
                        color = ReceiverColors.muted
                    )
                    // canRefresh receives catalogueFailed from ReceiverGuide, so this refresh
                    // button appears only when the catalogue failed.
                    if (canRefresh) {
                        ReceiverButton(
                            onClick = onRefresh,
                            label = tr("Actualiser le guide"),
                            focusable = enabled,
                            height = buttonHeight,
                            fontSize = buttonText
                        )
                    }
                }
            }
        } else {
            val matrixModifier: Modifier = Modifier.weight(1f).fillMaxWidth()
            val point: Long? = playback?.point
            // Reading the pair here means a change to it recomposes the grid, so the matching row
            // can act on it.
            val focus: Pair<String, Int>? = pendingFocus.value
            val clearFocus: () -> Unit = remember { { pendingFocus.value = null } }
            // Swipes and edge key presses both page through this lambda. It is rebuilt when any
            // value page uses changes.
            val onPage: (Int, Media?) -> Unit = remember(start, span, guideWindow, onStartChange) {
                { direction: Int, media: Media? ->
                    page(start, span, guideWindow, onStartChange, pendingFocus, direction, media)
                }
            }
            // Handed to GuideMatrix as its play callback, so clicking a cell calls onChoose with
            // false. Focusing a cell goes to onChannelClick instead, which is the matrix's
            // selection callback.
            val onSelect: (GuideChoice) -> Unit = remember(onChoose) {
                { it: GuideChoice -> onChoose(it, false) }
            }
            GuideMatrix(
                matrixModifier, channels, schedule, start, end, span, channelWidth, rowHeight, compact,
                dense, clock, appearance, point, choice, favourites, enabled, focus, clearFocus,
                onGridFocus, onPage, onChannelClick, onSelect, onFavourite
            )
        }
        if (!appearance.detailsAboveGuide) details()

    }
}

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
    selected: GuideChoice?,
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
    // Grid container. It owns the lazy list state and the flag for whether focus is inside the
    // grid, and it draws the time markers over the programme area.
    val shape = RoundedCornerShape(if (compact) 13.dp else 7.dp)
    val headerHeight = if (compact) 33.dp else if (tv) 22.dp else 32.dp
    // The scroll state lives as long as the grid stays in composition.
    val listState = rememberLazyListState()
    // Starts true on TV, so the first time focus enters the grid it is not reported. On other
    // layouts that first entry is reported.
    var gridFocused by remember { mutableStateOf(tv) }
    // Keyed on the first channel only. A new list that starts with the same channel keeps its
    // scroll position.
    val firstVisibleChannelId = channels.firstOrNull()?.id

    // Jump back to the top whenever a new page of channels is shown.
    LaunchedEffect(firstVisibleChannelId) {
        listState.scrollToItem(0)
    }

    // pointerInput(Unit) is not restarted on recomposition, so the gesture handler reads onPage
    // through this state to reach the newest one.
    val latestOnPage by rememberUpdatedState(onPage)
    val gridModifier = when {
        // Swipe paging is installed only off TV and while enabled; on TV the direction keys page
        // instead.
        !tv && enabled -> Modifier.pointerInput(Unit) {
            // The total resets at each drag start and adds up each horizontal movement. Each
            // movement is consumed, so other handlers do not receive it.
            var totalDrag = 0f
            detectHorizontalDragGestures(
                onDragStart = { totalDrag = 0f },
                onDragEnd = {
                    // A swipe longer than 48dp pages back (right swipe) or forward (left swipe).
                    if (abs(totalDrag) > 48.dp.toPx()) {
                        // A null media makes page clear the pending pair, so no cell is focused
                        // after a swipe.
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
            .background(ReceiverColors.panel.copy(alpha = 0.85f))
            .border(1.dp, ReceiverColors.edge, shape)
            .then(gridModifier),
    ) {
        // Example: a 1000dp-wide grid with a 150dp channel column and 4 slots gives 212.5dp per
        // slot.
        val slotWidth = (maxWidth - channelWidth) / slots

        Column(modifier = Modifier.fillMaxSize()) {
            GuideTimeline(
                startMillis = start,
                columns = slots,
                labelWidth = channelWidth,
                headerHeight = headerHeight,
                compact = compact,
            )

            // The list fills the space under the header, and only the rows in view are composed.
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
                // Rows are keyed by channel id, so ids must be unique within the list for
                // LazyColumn. Rows keep their state when channels move.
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
        // Drawn after the rows, over the programme area only, from the header down.
        Canvas(Modifier.align(Alignment.CenterEnd).width(maxWidth - channelWidth).fillMaxHeight()) {
            // Uses the same start and end as the rows, so the markers line up with the cells.
            drawGuideTimeLines(headerHeight, appearance, playbackPoint, now, start, end, tv)
        }
    }
}

// The timeline header of the guide matrix: the channel column's label, then one time label per
// half-hour slot.
@Composable
private fun GuideTimeline(
    startMillis: Long,
    columns: Int,
    labelWidth: Dp,
    headerHeight: Dp,
    compact: Boolean,
) {
    // Header above the grid: the channel column label, then a tick and a start time for each slot,
    // followed by a 1dp divider.
    Column {
        Row(modifier = Modifier.fillMaxWidth().height(headerHeight).background(ReceiverColors.panel), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Chaînes").uppercase(Locale.getDefault()), color = ReceiverColors.muted, fontSize = if (compact) 10.sp else 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.15.sp, maxLines = 1, modifier = Modifier.width(labelWidth).padding(horizontal = 10.dp))
            // Each column takes an equal weighted share of the width left after the label, which
            // matches the grid's slot width.
            repeat(columns) { column ->
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // The tick is 43 percent of the header height.
                    Box(Modifier.width(1.dp).height(headerHeight * 0.43f).background(ReceiverColors.edge))
                    // Example: a start of 20:00 and column 2 give 21:00.
                    Text(
                        // Header labels are half an hour apart.
                        text = broadcastTime(column * HALF_HOUR + startMillis),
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
        // A 1dp line separates the header from the first row.
        Box(Modifier.fillMaxWidth().height(1.dp).background(ReceiverColors.edge))
    }
}

// One channel row of the guide matrix, drawn by GuideMatrixItem.
@Composable
private fun LazyItemScope.ProgrammeRow(
    channel: Media, schedule: List<Programme>, start: Long, end: Long, selected: GuideChoice?, now: Long, starred: Boolean,
    playbackPoint: Long?, edgeFocusIndex: Int?, onClearEdgeFocus: () -> Unit, onPage: (Int) -> Unit,
    onSelection: (GuideChoice) -> Unit, onPlay: (GuideChoice) -> Unit, onFavorite: (Media) -> Unit, channelWidth: Dp,
    rowHeight: Dp, compact: Boolean, slotWidth: Dp, appearance: GuideAppearance, tv: Boolean, interactive: Boolean,
    initialFocus: MutableState<Boolean> = remember { mutableStateOf(true) },
) {
    // Example: a two-hour window gives 4 slots.
    val slots = ((end - start) / HALF_HOUR).toInt()
    // Builds a one-channel GuideMatrixItem and draws it at index 0 in this item scope. The star
    // set holds only this channel when it is starred, and the timeline width is slotWidth times
    // slots. The pending direction is paired again with this channel id. The default initialFocus
    // state is remembered per row.
    GuideMatrixItem(
        listOf(channel), mapOf(channel.id to schedule), start, end, rowHeight, channelWidth, compact, tv, appearance,
        if (starred) setOf(channel.id) else emptySet(), selected, interactive, onSelection, onPlay, onFavorite, slots,
        slotWidth * slots, edgeFocusIndex?.let { channel.id to it }, onClearEdgeFocus, { _, direction -> onPage(direction) },
        now, initialFocus,
    )(this, 0)
}

/**
 * Draws one channel row from the data it holds: the channel header, programme cells placed by time
 * within the fixed timeline width, slot separator lines and a bottom divider. It is built anew on
 * each recomposition of ProgrammeRow and invoked with a LazyItemScope and an index into items.
 * Focusing a cell reports a selection, a click plays it and a long press toggles the favourite. On
 * TV, the direction keys at the row's first and last cells page the window, and the pending pair
 * decides which cell takes focus after paging.
 */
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
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val media = items[index]
        val schedule = schedules[media.id]
        // Only programmes that overlap the window are kept, sorted by start. Index 0 and lastIndex
        // are therefore the leftmost and rightmost visible cells.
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
            // The header marks the row as selected when the chosen channel is this one, whatever
            // programme was chosen.
            GuideChannel(
                media = media,
                width = channelWidth,
                compact = compact,
                tv = tv,
                showLogo = appearance.logos,
                favorite = media.id in favorites,
                selected = selected?.channel?.id == media.id,
            )
            // clipToBounds keeps cells whose offset pushes them past the timeline from drawing
            // outside the row.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clipToBounds(),
                contentAlignment = Alignment.TopStart,
            ) {
                // A channel with nothing in view gets one placeholder cell across the whole row.
                // That cell selects the channel with a null programme.
                if (programmes.isEmpty()) {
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
                // Each cell sits inside key(programme.start), so its remembered state stays with
                // the same programme when the list changes.
                programmes.forEachIndexed { programmeIndex, programme ->
                    key(programme.start) {
                        // Cells are clipped to the window. For example, a programme from 19:45 to
                        // 20:45 in a 20:00 to 22:00 window is drawn from 20:00 to 20:45.
                        val visibleStart = max(start, programme.start)
                        val visibleEnd = min(end, programme.end)
                        // Continuing that example with an 850dp timeline, the width is 850 ×
                        // 45/120 = 318.75dp and the offset is 0. A programme starting at 21:00
                        // would get an offset of 850 × 60/120 = 425dp.
                        val cellWidth = timelineWidth * ((visibleEnd - visibleStart).toFloat() / (end - start))
                        val cellOffset = timelineWidth * ((visibleStart - start).toFloat() / (end - start))
                        val choice = GuideChoice(media, programme)
                        // Remembered under the programme key, so the requester follows its
                        // programme rather than its position.
                        val focusRequester = remember { FocusRequester() }
                        // After paging, focus the last cell when moving back, otherwise the first one.
                        val edgeTarget = programmeIndex == if (edgeFocus?.second?.let { it < 0 } == true) {
                            programmes.lastIndex
                        } else {
                            0
                        }
                        // Only the target cell of the matching channel launches the effect. Keying
                        // it on start and the pair makes it run again after each new page.
                        if (edgeFocus?.first == media.id && edgeTarget) {
                            LaunchedEffect(start, edgeFocus) {
                                focusRequester.requestFocus()
                                // Clearing the pair after the request stops the same request from
                                // repeating on later recompositions.
                                onClearEdgeFocus()
                            }
                        }
                        // A cell is selected only when both its channel and its programme start
                        // match the selection.
                        val selectedProgramme = selected?.channel?.id == media.id &&
                            selected?.programme?.start == programme.start
                        // Until a cell of this row has been selected, the selected programme's
                        // requester is passed to ReceiverTvFocus. The first selection turns this
                        // off.
                        if (initialFocusState.value && enabled && selectedProgramme) {
                            ReceiverTvFocus(focusRequester)
                        }
                        // Each cell is offset and sized by time inside the row box. Focusing it
                        // selects the choice and ends the row's initial-focus phase.
                        GuideCell(
                            modifier = Modifier
                                .offset(x = cellOffset)
                                .width(cellWidth)
                                .fillMaxHeight()
                                .padding(1.dp)
                                .focusRequester(focusRequester)
                                .onPreviewKeyEvent { event ->
                                    if (!tv || event.type != KeyEventType.KeyDown) {
                                        false
                                    } else if (event.key == Key.DirectionLeft && programmeIndex == 0) {
                                        // Left on the first cell pages back and consumes the
                                        // event; right on the last cell does the same going
                                        // forward. Each page call is tagged with this channel, so
                                        // the new page can focus the right cell.
                                        onPage(media.id, -1)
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
                // Separators are drawn at the inner slot boundaries only. For example, 4 slots
                // give 3 lines at one quarter, half and three quarters of the width.
                Canvas(Modifier.matchParentSize()) {
                    // Computed from the canvas size, so the lines match the laid-out row.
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
        // A 1dp divider sits under each row.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ReceiverColors.edge)
        )
    }
}

// Back to the half hour that holds the clock; no cell keeps the focus of the page left.
private fun jumpToNow(onStartChange: (Long) -> Unit, clock: Long, pendingFocus: MutableState<Pair<String, Int>?>) {
    pendingFocus.value = null
    // Example: a clock of 21:47 moves the start to 21:30.
    onStartChange(guideAlignment(clock))
}

// The star of the details panel acts on the chosen channel.
private fun toggleFavourite(onFavourite: (Media) -> Unit, choice: GuideChoice) = onFavourite(choice.channel)

/**
 * Forwards the choice to onOpen, which ReceiverGuide maps to onLive with the channel.
 */
private fun openChoice(onOpen: (GuideChoice) -> Unit, choice: GuideChoice) = onOpen(choice)

/**
 * Asks the Compose focus system to move focus to the node that carries this requester.
 */
private fun requestFocusOn(requester: FocusRequester) = requester.requestFocus()

// A row of a picker shows the hand pointer under a mouse.
private fun Modifier.pointerHover(): Modifier = pointerHoverIcon(PointerIcon.Hand)

// The icon beside a channel list in the "Listes de chaînes" picker.
private fun categoryIcon(category: String): ImageVector = when (category) {
    "Favoris" -> Icons.Filled.Star
    "Toutes les chaînes" -> Icons.Filled.Home
    else -> Icons.AutoMirrored.Filled.List
}
