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
import androidx.compose.material.icons.filled.Check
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
    val television = isTelevision()
    var listsDialog by remember { mutableStateOf(false) }
    var dateDialog by remember { mutableStateOf(false) }
    // Shared by the grid and the top details panel. That panel handles a left key press from the
    // guide only while no broadcast is active.
    var activeBroadcast by remember { mutableStateOf<Pair<String, Int>?>(null) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(RcvrBackground)) {
            ReceiverGuideHeader(
                appearance = appearance,
                catalogueFailed = catalogueFailed,
                onLists = { listsDialog = true },
                onDate = { dateDialog = true },
                onRefresh = onRefresh,
                onWindow = onWindow,
                onSelection = onSelection,
                onGridFocus = onGridFocus
            )
            // When details are not above the guide, the details sit on top and playback progress
            // goes below the grid. Otherwise the player surface (with progress above it) is on top
            // and the details go below the grid.
            if (!appearance.detailsAboveGuide) {
                // A television needs more width before the full layout is used. Either a narrow
                // width or a height under 460dp gives the compact details.
                val compactDetails = maxWidth < (if (television) 920.dp else 760.dp) || maxHeight < 460.dp
                ReceiverDetails(
                    selection = choice,
                    playback = playback,
                    now = now,
                    owner = owner,
                    compact = compactDetails,
                    armedWhenLoaded = true,
                    starting = busy,
                    focusRequester = detailFocus,
                    focusRequest = detailFocusRequest,
                    shouldHandleGuideLeft = { activeBroadcast == null },
                    enabled = enabled,
                    onPlay = onPlay,
                    onLive = onLive,
                    onExpand = onExpand,
                    onFavorite = onFavorite
                )
            } else {
                if (playback != null) {
                    ReceiverGuideProgress(playback, now, appearance)
                }
                CompositionLocalProvider(LocalReceiverAppearance provides appearance) {
                    ReceiverGuidePlayerSurface(
                        media = choice?.media,
                        owner = owner,
                        now = now,
                        selection = choice,
                        favorite = choice?.let { (it.media.id in favorites) } == true,
                        onPlay = onPlay,
                        onFavorite = onFavorite,
                        onExpand = onExpand
                    )
                }
            }
            CompositionLocalProvider(LocalReceiverAppearance provides appearance) {
                BottomProgramGrid(
                    channels = channels,
                    schedules = schedules,
                    windowStart = windowStart,
                    now = now,
                    selected = choice,
                    playback = playback,
                    owner = owner,
                    favorites = favorites,
                    enabled = enabled,
                    activeBroadcast = activeBroadcast,
                    onActiveBroadcastChange = { activeBroadcast = it },
                    onSelectionChange = onSelection,
                    onPlay = onPlay,
                    onFavorite = onFavorite,
                    onLive = onLive,
                    onGridFocusChange = onGridFocus,
                    initialFocus = detailFocus,
                    modifier = Modifier.weight(1f).fillMaxWidth()
                )
            }
            if (appearance.detailsAboveGuide) {
                val compactDetails = maxWidth < (if (television) 920.dp else 760.dp) || maxHeight < 460.dp
                // This position never takes the focus request and is not armed when loaded. It
                // always handles a left key press from the guide.
                ReceiverDetails(
                    selection = choice,
                    playback = playback,
                    now = now,
                    owner = owner,
                    compact = compactDetails,
                    armedWhenLoaded = false,
                    starting = busy,
                    focusRequested = false,
                    shouldHandleGuideLeft = { true },
                    enabled = enabled,
                    onPlay = onPlay,
                    onLive = onLive,
                    onExpand = onExpand,
                    onFavorite = onFavorite
                )
            } else if (playback != null) {
                ReceiverGuideProgress(playback, now, appearance)
            }
        }
    }

    if (listsDialog) {
        ReceiverPicker(
            title = tr("Listes de chaînes"),
            onDismiss = { listsDialog = false },
            items = remember(categories, selectedLists, onLists) {
                {
                    // The two fixed entries always come first. distinct() drops a category that
                    // repeats one of them, so no row appears twice.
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
                                    // Deselecting the last remaining list keeps it selected, so
                                    // the selection is never empty. Selecting anything while
                                    // "Toutes les chaînes" or "Favoris" ends up in the list
                                    // collapses the selection to that single entry, with "Toutes
                                    // les chaînes" taking precedence. For example, [Sport] plus
                                    // Favoris gives [Favoris], and [Toutes les chaînes] plus Sport
                                    // stays [Toutes les chaînes].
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
                            Checkbox(active, null)
                            Icon(categoryIcon(category), null, tint = RcvrCyan, modifier = Modifier.size(20.dp))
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

    if (dateDialog) {
        ReceiverPicker(
            title = tr("Choisir une date"),
            onDismiss = { dateDialog = false },
            items = remember(now, onWindow) {
                {
                    val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
                    // Offsets run from 7 down to -7, giving 15 rows with the latest date at the
                    // top and today in the middle.
                    val dates = (-7..7).toList().reversed()
                    items(dates) { offset ->
                        val date = today.plusDays(offset.toLong())
                        // Each day's bounds come from local midnights, not from adding 24 hours,
                        // so 23- and 25-hour daylight-saving days still cover exactly one calendar
                        // day.
                        val starts = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        val ends = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        // The highlighted row is the day that contains now, not the day the guide
                        // is currently showing.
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
                                    // Moves the guide window to local midnight of the picked day,
                                    // then closes the picker.
                                    onWindow(starts)
                                    dateDialog = false
                                }
                                .clearAndSetSemantics {}
                                .background(if (active) RcvrCyan.copy(.14f) else Color.Transparent)
                                .padding(horizontal = 18.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)),
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            if (active) Icon(Icons.Filled.Check, null, tint = RcvrCyan, modifier = Modifier.size(20.dp))
                        }
                    }
                }
            }
        )
    }
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ReceiverPicker(
    title: String,
    onDismiss: () -> Unit,
    items: LazyListScope.() -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = RcvrSurface
    ) {
        LazyColumn(

            Modifier.fillMaxWidth().padding(bottom = 18.dp),
            rememberLazyListState()
        ) {
            // The title is the first list item, so it scrolls together with the options.
            item(null) {
                Text(
                    title,
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().padding(start = 28.dp, end = 28.dp, bottom = 12.dp)
                )
            }
            items()
        }
    }
}

/**
 * 86,400,000 ms. This is a fixed length, independent of daylight-saving changes.
 */
const val GUIDE_DAY = 24L * 60L * 60_000L

/**
 * 1,800,000 ms. For example, 10:47 aligns down to 10:30.
 */
const val HALF_HOUR = 30L * 60_000L

// Rounds a timestamp down to the start of its half-hour slot.
fun guideAlignment(time: Long): Long = time / HALF_HOUR * HALF_HOUR

/**
 * 24-hour clock in the default locale and the system time zone, for example "21:05".
 */
fun broadcastTime(time: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time))
