/*
 * Fixed dark palette for the receiver screens; the named colors are mapped into one Material 3
 * dark ColorScheme so themed components reuse them.
 */
package ca.draroto.rcvr

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

object ReceiverColors {
    val background = Color(0xFF0E1311)
    val panel = Color(0xFF17221D)
    val tile = Color(0xFF222E27)
    /**
     * White at about a tenth opacity, so its visible shade depends on what lies beneath.
     */
    val edge = Color.White.copy(alpha = 0.105f)
    val ink = Color(0xFFF1F4ED)
    val muted = Color(0xFFB1BEB2)
    val amber = Color(0xFFFFBF6B)
    val tint = Color(0xFFDAFA79)

    /**
     * Primary and secondary share tint, and a transparent surfaceTint keeps elevated surfaces from
     * being tinted.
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
