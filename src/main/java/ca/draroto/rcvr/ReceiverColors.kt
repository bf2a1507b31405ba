package ca.draroto.rcvr

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

object ReceiverColors {
    val background = Color(0xFF0E1311)
    val panel = Color(0xFF17221D)
    val tile = Color(0xFF222E27)
    /**
     * Translucent white, so the edge lightens whatever lies beneath it.
     */
    val edge = Color.White.copy(alpha = 0.105f)
    val ink = Color(0xFFF1F4ED)
    val muted = Color(0xFFB1BEB2)
    val amber = Color(0xFFFFBF6B)
    val tint = Color(0xFFDAFA79)
    // The same colours under the capitalised names that some callers use.
    @get:JvmName("getBackgroundAlias") val Background get() = background
    @get:JvmName("getPanelAlias") val Panel get() = panel
    @get:JvmName("getTileAlias") val Tile get() = tile
    @get:JvmName("getEdgeAlias") val Edge get() = edge
    @get:JvmName("getInkAlias") val Ink get() = ink
    @get:JvmName("getMutedAlias") val Muted get() = muted
    @get:JvmName("getAmberAlias") val Amber get() = amber
    @get:JvmName("getTintAlias") val Tint get() = tint

    /**
     * Unset roles keep darkColorScheme defaults. A transparent surfaceTint keeps elevated surfaces
     * at panel and tile instead of tinting them.
     */
    val scheme: ColorScheme = darkColorScheme(
        primary = tint,
        onPrimary = background,
        secondary = tint,
        onSecondary = background,
        secondaryContainer = tile,
        onSecondaryContainer = tint,
        background = background,
        onBackground = ink,
        surface = panel,
        onSurface = ink,
        onSurfaceVariant = muted,
        surfaceTint = Color.Transparent,
        outline = muted,
        outlineVariant = edge,
        surfaceContainerHigh = tile,
    )
}

val RcvrBackground = ReceiverColors.background
val RcvrSurface = ReceiverColors.panel
val RcvrCyan = ReceiverColors.tint
