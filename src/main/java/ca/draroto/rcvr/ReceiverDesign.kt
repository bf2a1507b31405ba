/*
 * Shared Compose pieces for the receiver's screens: TV detection, initial D-pad focus, a backdrop,
 * path-drawn icons, the wordmark, a button and a section layout. Vector art is built by parsing
 * SVG-style path strings once, then scaling them from their design grid to the canvas.
 * isTelevision() feeds both ReceiverTvFocus and ReceiverButton's focused fill colour.
 * ReceiverButton draws its icon through ReceiverIcon, and ReceiverSection puts an icon-only back
 * button and a title above the caller's content.
 */
package ca.draroto.rcvr

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The UI mode is read once and remembered per Context instance, so it is recomputed only when
 * LocalContext yields a different Context.
 */
@Composable
internal fun isTelevision(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        val uiModeManager =
            context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}

/**
 * Moves focus to requester once the effect runs, only when on a TV and enabled. It relaunches
 * whenever isTelevision, enabled or requester changes. The requester must already be attached to a
 * focusable node, or requestFocus has no target.
 */
@Composable
internal fun ReceiverTvFocus(
    requester: FocusRequester,
    enabled: Boolean = true,
) {
    val isTelevision = isTelevision()
    val view = LocalView.current
    LaunchedEffect(isTelevision, enabled, requester) {
        if (isTelevision && enabled) {
            // View focus calls must run on the main thread; immediate skips a redispatch when the
            // effect is already there.
            withContext(Dispatchers.Main.immediate) {
                // Leave touch mode so the D-pad focus highlight becomes visible.
                if (view.isInTouchMode) {
                    view.requestFocusFromTouch()
                }
                requester.requestFocus()
            }
        }
    }
}

/**
 * With no radius given, the gradient is centred on the top-left corner and reaches
 * ReceiverColors.background at half the shorter side; the rest is that solid colour.
 */
internal fun Modifier.receiverBackdrop(): Modifier =
    background(
        Brush.radialGradient(
            colors = listOf(Color(0xFF273B29), ReceiverColors.background),
            center = Offset.Zero,
        ),
    )

@Composable
internal fun ReceiverIcon(
    symbol: ReceiverSymbol,
    size: Dp,
    color: Color = ReceiverColors.ink,
) {
    // Parsed once per symbol and re-parsed only when a different symbol is passed.
    val path = remember(symbol) { PathParser().parsePathString(symbol.commands).toPath() }
    Canvas(Modifier.size(size)) {
        // Symbol paths are drawn on a 24-unit grid.
        val scaleX = this.size.width / 24f
        // Width and height scale separately, so a non-square size stretches the symbol. For
        // example, 18dp at density 2 is 36px, a factor of 1.5, so the 1.85-unit stroke draws about
        // 2.8px wide.
        val scaleY = this.size.height / 24f
        // Pivoting at Offset.Zero keeps the grid's origin at the canvas's top-left corner.
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            if (symbol.filled) {
                drawPath(path, color)
            } else {
                drawPath(
                    path,
                    color,
                    style = Stroke(width = 1.85f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}

@Composable
internal fun ReceiverWordmark(size: Dp, fontSize: TextUnit) {
    // Remembered with no keys, so the glyph is parsed once for as long as this call stays in the
    // composition.
    val glyph = remember {
        PathParser().parsePathString(
            "M27 81 V49 Q27 44 32 44 H79 Q85 44 85 50 V55 Q85 66 74 66 H48 L71 81 " +
                "M92 84 H102",
        ).toPath()
    }
    // One value serves as both the tile's corner radius and the gap before the text; a 40dp tile
    // gives 9.6dp for each.
    val radius = size * 0.24f
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(radius),
    ) {
        Canvas(
            Modifier
                .size(size)
                .background(ReceiverColors.tint, RoundedCornerShape(radius)),
        ) {
            // The glyph is drawn on a 128-unit grid.
            val factor = this.size.width / 128f
            withTransform({ scale(factor, factor, Offset.Zero) }) {
                drawPath(
                    path = glyph,
                    color = ReceiverColors.background,
                    style = Stroke(width = 9f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
        Text(
            "RCVR",
            color = ReceiverColors.ink,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.8.sp,
            maxLines = 1,
        )
    }
}

/**
 * A pill-shaped button with an optional icon and label. Sizing parameters override one another in
 * a fixed order, and the fill and border follow enabled, prominent and focus state.
 */
@Composable
internal fun ReceiverButton(
    onClick: () -> Unit,
    label: String? = null,
    icon: ReceiverSymbol? = null,
    modifier: Modifier = Modifier,
    accessibilityLabel: String? = null,
    prominent: Boolean = false,
    enabled: Boolean = true,
    focusable: Boolean = true,
    height: Dp = 38.dp,
    fontSize: TextUnit = 13.sp,
    leftAligned: Boolean = false,
    iconTint: Color? = null,
    // A square button of hitSize, a left-aligned one across the full width, a smaller text.
    hitSize: Dp? = null, fullWidth: Boolean = false, compact: Boolean = false,
) {
    // compact shrinks text by 15%, so the default 13sp becomes 11.05sp. A non-null hitSize
    // replaces height, making the button square with the width set below.
    val fontSize = if (compact) fontSize * 0.85f else fontSize; val height = hitSize ?: height
    val leftAligned = leftAligned || fullWidth
    // fullWidth wins over hitSize when both are given.
    val modifier = modifier.then(if (fullWidth) Modifier.fillMaxWidth() else if (hitSize != null) Modifier.width(hitSize) else Modifier)
    val isTelevision = isTelevision()
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (height < 32.dp) 5.dp else 9.dp)
    // Ink fill shows only on a focused prominent button on TV. Any disabled fill drops to 45%
    // alpha.
    val containerColor = when {
        prominent && isFocused && isTelevision -> ReceiverColors.ink
        prominent -> ReceiverColors.tint
        else -> ReceiverColors.tile
    }.let { if (enabled) it else it.copy(alpha = 0.45f) }
    val contentColor = when {
        !enabled -> ReceiverColors.muted.copy(alpha = 0.55f)
        prominent -> ReceiverColors.background
        else -> ReceiverColors.ink
    }
    // Icon-only buttons still need a spoken label.
    val semantics = if (label == null && accessibilityLabel != null) {
        Modifier.semantics { contentDescription = accessibilityLabel }
    } else {
        Modifier
    }
    // onFocusChanged sits outside clickable so it sees the clickable's focus. Clip comes before
    // background so the fill is rounded, and padding comes last so it stays inside the click area.
    // focusable = false disables clickable, which removes both clicks and focus.
    Row(
        modifier
            .onFocusChanged { isFocused = it.isFocused }
            .height(height)
            .clip(shape)
            .background(containerColor)
            .border(
                width = if (isFocused) 1.5.dp else 1.dp,
                color = if (isFocused) ReceiverColors.ink else ReceiverColors.edge,
                shape = shape,
            )
            .then(semantics)
            .clickable(enabled = enabled && focusable, role = Role.Button, onClick = onClick)
            .padding(horizontal = height * if (label == null) 0.23f else 0.25f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (leftAligned) Arrangement.Start else Arrangement.Center,
    ) {
        if (icon != null) {
            // Icon size follows the text size taken as dp; 13sp gives a 14dp icon. iconTint
            // overrides contentColor, including when the button is disabled.
            ReceiverIcon(icon, (fontSize.value + 1f).dp, iconTint ?: contentColor)
        }
        if (label != null) {
            // The gap is tied to height; at 38dp it is 7.6dp.
            if (icon != null) Spacer(Modifier.width(height * 0.2f))
            Text(
                label,
                color = contentColor,
                fontSize = fontSize,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Fills the available space with a header row of a back button and title. Then it calls content in
 * the same column, so the caller's children are spaced 14dp apart.
 */
@Composable
internal fun ReceiverSection(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Icon-only, so its spoken text comes solely from accessibilityLabel.
            ReceiverButton(
                onClick = onBack,
                icon = ReceiverSymbol.Back,
                accessibilityLabel = tr("Retour"),
            )
            Text(
                title,
                color = ReceiverColors.ink,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        content()
    }
}

// The symbol at the size and colour of a text field's leading icon.
@Composable
internal fun ReceiverSymbolIcon(symbol: ReceiverSymbol) = ReceiverIcon(symbol, 18.dp, ReceiverColors.muted)
