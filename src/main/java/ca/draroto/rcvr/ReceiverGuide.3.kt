package ca.draroto.rcvr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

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
        // Archived playback shows an amber "En différé" badge, and live playback a tinted "En
        // direct" one.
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
                // With the channel name hidden, this weighted spacer still pushes the expand
                // button to the trailing edge, because the Row arranges from the start.
                Spacer(Modifier.weight(1f))
            }
            // The compact preview gets the larger touch target, 25dp against 22dp.
            ReceiverButton(
                onExpand,
                symbol = ReceiverSymbol.Expand,
                contentDescription = tr("Plein écran"),
                hitSize = if (compact) 25.dp else 22.dp,
                symbolSize = 11.sp,
                enabled = enabled
            )
        }
    }
}

@Composable
fun ReceiverPlaybackBadge(label: String, tint: Color, modifier: Modifier = Modifier, size: Int = 10) {
    Row(
        modifier = modifier
            .background(Color.Black.copy(0.77f), RoundedCornerShape(100))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The dot scales with the font size, for example 10 → 4.6dp and 8 → 3.68dp.
        // RoundedCornerShape(100) is 100 percent, which makes the square a circle and the badge
        // background a pill.
        Box(Modifier.size((size * 0.46f).dp).background(tint, RoundedCornerShape(100)))
        // Callers pass the untranslated label. It is translated here before being uppercased with
        // the device locale. The line height is one sp above the font size, so 10sp text gets 11sp
        // lines.
        Text(tr(label).uppercase(Locale.getDefault()), color = ReceiverColors.ink, fontSize = size.sp, lineHeight = (size + 1).sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, softWrap = false, maxLines = 1)
    }
}
