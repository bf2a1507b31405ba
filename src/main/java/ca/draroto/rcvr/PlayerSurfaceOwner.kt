package ca.draroto.rcvr

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

class PlayerSurfaceOwner(
    private val player: ExoPlayer,
) {
    private var active: PlayerView? = null

    var videoFill: Boolean = false
        set(value) {
            field = value
            // Takes effect at once on the attached view. Otherwise it is applied on the next
            // attach.
            active?.resizeMode = mode
        }

    private val mode: Int
        get() = if (videoFill) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT

    /** Moves the player's output to [view], applying the current resize mode. */
    fun attach(view: PlayerView) {
        // Re-attaching the same view does nothing and avoids a needless surface switch.
        if (active === view) return
        view.resizeMode = mode
        // The previous view may be null on the first attach.
        PlayerView.switchTargetView(player, active, view)
        active = view
    }

    /** Unbinds the player from [view] if it is the active view. */
    fun detach(view: PlayerView) {
        // A view that is not active cannot unbind the player from the current one.
        if (active !== view) return
        view.player = null
        active = null
    }
}
