package ca.draroto.rcvr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.LongRange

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
    tvMode: Boolean,
    onProgrammeClick: (Media) -> Unit,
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
    // Only non-dense layouts become compact. Dense keeps its sizing even on narrow screens.
    val compact: Boolean = !dense && constraints.maxWidth < 600.dp
    // Below 430dp of height the header row and the programme summary are both hidden.
    val shortScreen: Boolean = constraints.maxHeight < 430.dp
    // A span of zero or less means no override and falls back to the default.
    val spanOverride: Int? = appearance.span.takeIf { it > 0 }
    val span: Int = if (spanOverride != null) {
        // An explicit span is capped at 4 on compact layouts and 6 otherwise. The default is 3 or
        // 4. For example, span 4 makes the window 4 × 1800000 = 7200000 ms, two hours.
        val clamped: Int = spanOverride.coerceAtMost(if (compact) 4 else 6)
        clamped
    } else if (compact) 3 else 4
    // Each span step is half an hour
    val end: Long = start + span * 1800000L
    // Browsing is limited to one week around the current time
    val guideWindow: LongRange = LongRange(guideAlignment(clock) - 604800000L, guideAlignment(clock) + 604800000L)
    // The preview takes 41% of the width on compact layouts and 28.3% otherwise, capped at 290dp
    // or 320dp. For example, 1000dp wide non-compact gives 283dp, and 1200dp gives 339.6dp, capped
    // to 320dp.
    val previewWidth: Dp = (constraints.maxWidth * (if (compact) 0.41f else 0.283f)).coerceAtMost((if (dense) 290 else 320).dp)
    val rowHeight: Dp = (if (compact) 82 else (if (dense) 114 else 150)).dp
    // The appearance density is added in dp on top of the per-layout base rule height.
    val ruleHeight: Dp = ((if (compact) 53 else (if (dense) 35 else 52)) + appearance.density).dp
    val buttonHeight: Dp = (if (dense) 25 else 38).dp
    val gap: Dp = (if (dense) 7 else 8).dp
    val buttonText = (if (dense) 9 else 12).sp
    // A selection whose channel is no longer in the shown channel list is dropped, so the details
    // panel disappears instead of describing a hidden channel.
    val choice: GuideChoice? = selected?.let { c -> if (channels.any { it.id == c.channel.id }) c else null }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap)) {
        if (!shortScreen) {
            // The header height follows the preview at 16:9, so a 320dp preview gives a 180dp tall
            // header.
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
                        color = ReceiverColors.Ink,
                        fontSize = (if (!compact && !dense) 46 else 32).sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-1.15).sp,
                        lineHeight = (if (!compact && !dense) 50 else 36).sp,
                        maxLines = 1
                    )
                    Text(
                        broadcastTime(clock),
                        color = ReceiverColors.Muted,
                        fontSize = (if (compact) 12 else 11).sp,
                        fontWeight = FontWeight.Medium
                    )
                    if (!compact) {
                        Row(horizontalArrangement = Arrangement.spacedBy(13.dp)) {
                            if (appearance.currentLine) {
                                Legend("Heure actuelle", ReceiverColors.Tint, false)
                            }
                            if (appearance.playbackLine) {
                                Legend("Point de lecture", ReceiverColors.Amber, true)
                            }
                        }
                    }
                }
                // The inline preview needs both the appearance flag and an active playback. With
                // playback but no preview, only a fullscreen button is shown.
                if (appearance.preview && playback != null) {
                    GuidePreview(playback, surfaceOwner, previewWidth, compact, tvMode, onFullscreen)
                } else if (playback != null) {
                    ReceiverButton(
                        onClick = onFullscreen,
                        label = tr("Plein \u00e9cran"),
                        symbol = ReceiverSymbol.Expand,
                        tvMode = tvMode,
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
            // Several lists show their count and a single list shows its own name. With no list,
            // the label reads as all channels, shortened on compact layouts.
            val listLabel: String = if (lists.size > 1) {
                String.format(tr("Listes (%d)"), lists.size)
            } else if (lists.size == 1) {
                tr(lists.single())
            } else if (compact) {
                tr("Cha\u00eenes")
            } else {
                tr("Toutes les cha\u00eenes")
            }
            // The star symbol appears only when the sole list is "Favoris". Any other combination
            // shows the filter symbol.
            ReceiverButton(
                onClick = remember { { filtersOpen.value = true } },
                label = listLabel,
                symbol = if (lists == listOf("Favoris")) ReceiverSymbol.StarFill else ReceiverSymbol.Filter,
                modifier = Modifier.widthIn(max = (if (compact) 108 else 180).dp),
                tvMode = tvMode,
                height = buttonHeight,
                fontSize = buttonText
            )
            Spacer(Modifier.weight(1f))

            val backLabel = tr("Reculer dans le guide")
            // Back is enabled while start is after the window's first bound. Forward is enabled
            // while start is before the last bound. The lambda is rebuilt when start, span, window
            // or callback change, so paging never uses a stale start.
            ReceiverButton(
                onClick = remember(start, span, guideWindow, onStartChange) {
                    { page(start, span, guideWindow, onStartChange, pendingFocus, -1) }
                },
                symbol = ReceiverSymbol.Back,
                description = backLabel,
                enabled = start > guideWindow.first,
                tvMode = tvMode,
                height = buttonHeight,
                fontSize = buttonText
            )

            val dateLabel = guideDate(start, compact)
            ReceiverButton(
                onClick = remember { { calendarOpen.value = true } },
                label = dateLabel,
                symbol = if (compact) null else ReceiverSymbol.Calendar,
                tvMode = tvMode,
                height = buttonHeight,
                fontSize = buttonText
            )

            val nextLabel = tr("Avancer dans le guide")
            ReceiverButton(
                onClick = remember(start, span, guideWindow, onStartChange) {
                    { page(start, span, guideWindow, onStartChange, pendingFocus, 1) }
                },
                symbol = ReceiverSymbol.Next,
                description = nextLabel,
                enabled = start < guideWindow.last,
                tvMode = tvMode,
                height = buttonHeight,
                fontSize = buttonText
            )

            val nowLabel = tr("Maintenant")
            // Keyed on clock so that "now" jumps to the current time, not the time at first
            // composition.
            ReceiverButton(
                onClick = remember(onStartChange, clock) {
                    { jumpToNow(onStartChange, clock, pendingFocus) }
                },
                label = nowLabel,
                symbol = ReceiverSymbol.Clock,
                tvMode = tvMode,
                height = buttonHeight,
                fontSize = buttonText
            )
        }

        // Whether any channel has a programme overlapping the visible window
        val hasProgrammes: Boolean = remember(channels, schedule, start, end) {
            // The overlap test is strict on both sides. A programme ending exactly at start, or
            // starting exactly at end, does not count.
            channels.any { media ->
                (schedule[media.id] ?: emptyList()).any { it.end > start && it.start < end }
            }
        }
        // This status row appears only when channels exist but none has a programme in view, and a
        // refresh is running or the guide is unavailable.
        if (channels.isNotEmpty() && !hasProgrammes && (refreshing || unavailable)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (refreshing) {
                    CircularProgressIndicator(Modifier.size(13.dp), strokeWidth = 2.dp)
                }
                Text(
                    tr(if (refreshing) "Actualisation du guide\u2026" else "Guide indisponible"),
                    color = ReceiverColors.Muted,
                    fontSize = if (dense) 9.sp else 11.sp
                )
                // The manual refresh button is offered only when no refresh is already running.
                if (!refreshing) {
                    ReceiverButton(
                        onClick = onRefresh,
                        label = tr("Actualiser le guide"),
                        tvMode = tvMode,
                        height = buttonHeight,
                        fontSize = buttonText
                    )
                }
            }
        }

        // The spinner replaces the grid only while there are no channels yet. Channels that are
        // already loaded stay visible during further loading.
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
                    Text(
                        tr(if (lists == listOf("Favoris")) "Aucune cha\u00eene favorite" else "Aucune cha\u00eene disponible"),
                        color = ReceiverColors.Muted
                    )
                    if (canRefresh) {
                        ReceiverButton(
                            onClick = onRefresh,
                            label = tr("Actualiser le guide"),
                            tvMode = tvMode,
                            height = buttonHeight,
                            fontSize = buttonText
                        )
                    }
                }
            }
        } else {
            val matrixModifier: Modifier = Modifier.weight(1f).fillMaxWidth()
            val point: Long? = playback?.point
            // Reading the state here makes the matrix recompose whenever a focus target is set.
            // clearFocus resets it to null once consumed.
            val focus: Pair<String, Int>? = pendingFocus.value
            val clearFocus: () -> Unit = remember { { pendingFocus.value = null } }
            val onPage: (Int, Media) -> Unit = remember(start, span, guideWindow, onStartChange) {
                { direction: Int, media: Media ->
                    page(start, span, guideWindow, onStartChange, pendingFocus, direction, media)
                }
            }
            // Selecting from the grid never starts playback. Only the details panel passes a play
            // request through.
            val onSelect: (GuideChoice) -> Unit = remember(onChoose) {
                { it: GuideChoice -> onChoose(it, false) }
            }
            GuideMatrix(
                matrixModifier, channels, schedule, start, end, span, rowHeight, ruleHeight, compact,
                dense, clock, appearance, point, choice, favourites, tvMode, focus, clearFocus,
                onProgrammeClick, onPage, onChannelClick, onSelect, onFavourite
            )
        }

        if (choice != null) {
            val favourite: Boolean = favourites.contains(choice.channel.id)
            val showSummary: Boolean = appearance.summary && !shortScreen
            val onFavouriteClick: () -> Unit = remember(onFavourite, choice) {
                { toggleFavourite(onFavourite, choice) }
            }
            val onChooseClick: (Boolean) -> Unit = remember(onChoose, choice) {
                { play: Boolean -> onChoose(choice, play) }
            }
            val onOpenClick: () -> Unit = remember(onOpen, choice) {
                { openChoice(onOpen, choice) }
            }
            GuideDetails(
                choice, compact, dense, clock, start, favourite, tvMode, showSummary, detailsFocus,
                detailsFocusKey, onFavouriteClick, onChooseClick, onOpenClick
            )
        }
    }
}
