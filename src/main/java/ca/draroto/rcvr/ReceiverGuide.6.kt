package ca.draroto.rcvr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    val program = selection.programme

    val summaryModifier =
        Modifier
            .fillMaxWidth()
            .background(ReceiverColors.panel, RoundedCornerShape(if (tv) 6.dp else 12.dp))
            .border(1.dp, ReceiverColors.edge, RoundedCornerShape(if (tv) 6.dp else 12.dp))
            .padding(horizontal = if (tv) 11.dp else 12.dp, vertical = if (tv) 7.dp else 9.dp)

    val actionButtonHeight = if (tv) 24.dp else 36.dp
    val actionTextSize = if (tv) 9.sp else 11.5.sp

    val summaryContent =
        @Composable { modifier: Modifier ->
            GuideDetailsLambda0(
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
                // This requester is the target of the focus effect below.
                ReceiverButton(
                    onClick = onFavorite,
                    icon = if (starred) ReceiverSymbol.StarFill else ReceiverSymbol.Star,
                    contentDescription =
                        (if (starred) "Retirer des favoris" else "Ajouter aux favoris").tr(),
                    accent = if (starred) ReceiverColors.amber else null,
                    modifier = Modifier.focusRequester(requester),
                    enabled = enabled,
                    height = actionButtonHeight,
                    fontSize = actionTextSize,
                )
                // A null programme is never replayable, so canReplay is only called with a real
                // programme.
                val canCatchUp = program != null && canReplay(selection.channel, program, now)
                val upcoming = program != null && program.start > now
                val finished = program != null && program.end <= now
                // Live is offered only when the selection is not airing now, so a null programme
                // never gets it.
                if (upcoming || finished) {
                    ReceiverButton(
                        onClick = onLive,
                        label = "Direct".tr(),
                        icon = ReceiverSymbol.Live,
                        enabled = enabled,
                        height = actionButtonHeight,
                        fontSize = actionTextSize,
                    )
                }
                // Play appears while the programme is airing, when a finished one can be replayed,
                // and when there is no programme at all, since null makes every flag false. For
                // example, with now 1000, start 900 and end 1100 the label is "Regarder". With end
                // 1000 the programme counts as finished (end <= now) and the label becomes
                // "Revoir".
                if (!upcoming && (!finished || canCatchUp)) {
                    ReceiverButton(
                        onClick = { onPlay(false) },
                        label = (if (finished) "Revoir" else "Regarder").tr(),
                        icon = ReceiverSymbol.Play,
                        primary = true,
                        enabled = enabled,
                        height = actionButtonHeight,
                        fontSize = actionTextSize,
                    )
                }
                // Restart-from-beginning needs a replayable programme that is still airing. For
                // finished ones the Play button already starts the replay.
                if (canCatchUp && !finished) {
                    ReceiverButton(
                        onClick = { onPlay(true) },
                        label = "Depuis le début".tr(),
                        icon = ReceiverSymbol.Restart,
                        enabled = enabled,
                        height = actionButtonHeight,
                        fontSize = actionTextSize,
                    )
                }
                // Finished programmes with no replay show this text instead of any play button.
                if (finished && !canCatchUp) {
                    Text(
                        "Reprise indisponible".tr(),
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
            // The weight lets the summary take the leftover width while the buttons keep their
            // natural size.
            summaryContent(Modifier.weight(1f))
            buttons()
        }
    }
    // Moves focus to the favourite button whenever a new focus request arrives.
    LaunchedEffect(focusRequest) {
        // Zero or negative requests never move focus, nor does a disabled row. The effect reruns
        // only when focusRequest changes, so sending the same number twice does not refocus.
        if (focusRequest > 0 && enabled) {
            withContext(Dispatchers.Main.immediate) {
                requestFocusOn(requester)
            }
        }
    }
}
