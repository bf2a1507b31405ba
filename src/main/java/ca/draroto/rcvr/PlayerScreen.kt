/*
 * Shows a full-screen video player: the video surface sits at the bottom, a transparent click
 * target above it brings the controls back, and an overlay on top holds a clock, a back button,
 * optional stream statistics, a title panel with either a broadcast timeline or a seek slider, and
 * the transport buttons. A loop polls the ExoPlayer every 350 ms and copies its position, duration
 * and playing flag into Compose state. A key handler on the root box and the buttons send commands
 * to the player directly, and each one calls wake to restart the auto-hide timer. A dialog opened
 * from two buttons changes the player's track selection parameters or toggles video fill.
 * PlayerSurface hosts a PlayerView, attaching it to the owner when the view is created and
 * detaching it when the view is released.
 */
package ca.draroto.rcvr

import android.app.Activity
import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * kind picks "live", "catchup" or, for any other value, on-demand behaviour. A non-null
 * broadcastPoint fixes the timeline marker in place of the polled wall clock. The screen only
 * sends commands to the player and reads its state; it never creates or releases the player.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PlayerScreen(
    player: ExoPlayer,
    owner: PlayerSurfaceOwner,
    media: Media,
    showStats: Boolean,
    kind: String,
    programme: Programme?,
    broadcastPoint: Long?,
    videoFill: Boolean,
    onVideoFill: (Boolean) -> Unit,
    onGoLive: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val television = isTelevision()
    // overlayFocus is the full-screen click target used while the controls are hidden.
    // transportFocus is the play/pause button, and trackFocus is the tracks button that play/pause
    // moves down to.
    val overlayFocus = remember { FocusRequester() }
    val transportFocus = remember { FocusRequester() }
    val trackFocus = remember { FocusRequester() }
    var visible by remember { mutableStateOf(true) }
    // The value of this counter has no meaning of its own. Each increment changes a key of the
    // hide timer's LaunchedEffect, which cancels the old countdown and starts a new one.
    var interaction by remember { mutableLongStateOf(0L) }
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    // This is wall-clock time refreshed by the poll loop. It drives the top clock and is the
    // timeline marker whenever broadcastPoint is null.
    var currentBroadcast by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var playing by remember { mutableStateOf(player.isPlaying) }
    // These two flags let the key handler step aside. D-pad left/right goes to the transport row
    // while it has focus, and Enter goes to the slider while it has focus.
    var transportHasFocus by remember { mutableStateOf(false) }
    var seekHasFocus by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    // A track type, or -1 for the audio and video settings panel
    var trackKind by remember { mutableIntStateOf(C.TRACK_TYPE_AUDIO) }
    // Every user action calls this, so the overlay shows and the 5 second countdown starts again
    // from zero.
    fun wake() {
        visible = true
        interaction += 1L
    }
    // If the item is not seekable, it returns without waking the overlay. Example at 0:10 with a
    // delta of -30 000: the target clamps to 0. Example at 3:50 of a 4:00 item with +30 000: 4:20
    // clamps to 4:00. When the duration is C.TIME_UNSET, only the lower bound applies.
    fun seekBy(delta: Long) {
        if (!player.isCurrentMediaItemSeekable) return
        val target = (player.currentPosition + delta).coerceAtLeast(0L)
        val end = player.duration
        player.seekTo(if (end != C.TIME_UNSET) target.coerceAtMost(end) else target)
        // Position is set right away so the slider and labels don't wait up to 350 ms for the next
        // poll.
        position = player.currentPosition
        wake()
    }
    // The system bars are hidden while this screen is composed, and a swipe shows them briefly.
    // onDispose shows them again. If the context is not an Activity, the controller is null and
    // nothing changes.
    DisposableEffect(context) {
        val activity = context as? Activity
        val controller = activity?.let { WindowCompat.getInsetsController(it.window, it.window.decorView) }
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
    // Any change to interaction, playing or settingsOpen cancels the running delay, so the overlay
    // hides only after 5 s without any of these changes. While the player is paused or the dialog
    // is open, the overlay stays visible.
    LaunchedEffect(interaction, playing, settingsOpen) {
        if (playing && !settingsOpen) {
            delay(5_000)
            visible = false
        }
    }
    // The requester passed in follows visibility: the play/pause button while the overlay shows,
    // and the full-screen click target once the hidden controls have left the composition.
    ReceiverTvFocus(if (visible) transportFocus else overlayFocus)
    // This loop runs until the player changes or the screen leaves the composition. A zero,
    // negative or unset duration is stored as 0, and a duration of 0 keeps the seek slider out of
    // the panel.
    LaunchedEffect(player) {
        while (true) {
            withContext(Dispatchers.Main.immediate) {
                position = player.currentPosition.coerceAtLeast(0L)
                duration = player.duration.takeIf { it > 0L } ?: 0L
                playing = player.isPlaying
            }
            // The wall clock does not depend on the player, so it is read outside the main-thread
            // block.
            currentBroadcast = System.currentTimeMillis()
            delay(350)
        }
    }
    val live = kind == "live"
    val catchup = kind == "catchup"
    val broadcastTimeline = live || catchup
    // For live and catch-up broadcasts, this is the point drawn on the programme bar and printed
    // in the middle label.
    val timelinePoint = broadcastPoint ?: currentBroadcast
    val seekable = player.isCurrentMediaItemSeekable
    // Controls are smaller on television, where the screen is viewed from a distance with D-pad
    // focus outlines.
    val controlSize = if (television) 37.dp else 44.dp
    val compactControl = if (television) 31.dp else 40.dp
    // A preview handler sees keys before the focused child does. Returning true consumes the key,
    // and false passes it on. Only KeyDown is handled, so holding a key does not also fire on
    // release.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    return@onPreviewKeyEvent false
                }
                when (event.key) {
                    // Enter and Space toggle playback unless the dialog is open or the slider has
                    // focus. In those cases the key passes through to the dialog buttons or the
                    // slider.
                    Key.Spacebar, Key.Enter, Key.NumPadEnter -> {
                        if (settingsOpen) return@onPreviewKeyEvent false
                        if (seekHasFocus) return@onPreviewKeyEvent false
                        if (player.isPlaying) player.pause() else player.play()
                        wake()
                        true
                    }
                    // Media keys always act, even with the dialog open, because they carry no
                    // navigation meaning.
                    Key.MediaPlayPause -> {
                        if (player.isPlaying) player.pause() else player.play()
                        wake()
                        true
                    }
                    Key.MediaPause -> {
                        player.pause()
                        wake()
                        true
                    }
                    Key.MediaPlay -> {
                        player.play()
                        wake()
                        true
                    }
                    Key.MediaFastForward, Key.MediaSkipForward -> {
                        seekBy(SEEK_STEP_MS)
                        true
                    }
                    Key.MediaRewind, Key.MediaPrevious, Key.MediaSkipBackward -> {
                        seekBy(-SEEK_STEP_MS)
                        true
                    }
                    // When the controls are hidden, the first centre press only reveals them and
                    // is consumed. When they are visible, the press passes through so the focused
                    // button receives it.
                    Key.DirectionCenter -> {
                        if (!visible) {
                            wake()
                            true
                        } else {
                            false
                        }
                    }
                    // Left/right seek only on television, with the dialog closed, with focus
                    // outside the transport row, and on a seekable item. Otherwise the key passes
                    // through for normal focus movement.
                    Key.DirectionLeft -> {
                        if (!television || settingsOpen || transportHasFocus || !player.isCurrentMediaItemSeekable) {
                            return@onPreviewKeyEvent false
                        }
                        seekBy(-SEEK_STEP_MS)
                        true
                    }
                    Key.DirectionRight -> {
                        if (!television || settingsOpen || transportHasFocus || !player.isCurrentMediaItemSeekable) {
                            return@onPreviewKeyEvent false
                        }
                        seekBy(SEEK_STEP_MS)
                        true
                    }
                    Key.M -> {
                        // Mute toggles between 0 and 1. A volume between the two becomes 0 and
                        // then 1, not its earlier value.
                        player.volume = if (player.volume > 0f) 0f else 1f
                        wake()
                        true
                    }
                    else -> {
                        // Any other key reveals the controls but is not consumed, so navigation
                        // keys still move focus.
                        wake()
                        false
                    }
                }
            },
    ) {
        // The surface is declared first so it draws beneath every overlay layer.
        PlayerSurface(owner, Modifier.fillMaxSize())
        // This box covers the whole screen and takes focus while the controls are hidden. A tap or
        // a centre press on it calls wake. It is declared before the controls, so when they are
        // visible their buttons sit above it and get their own clicks.
        Box(
            modifier = Modifier
                .matchParentSize()
                .focusRequester(overlayFocus)
                .semantics {
                    contentDescription = translated(context, "Afficher les commandes de lecture")
                }
                .clickable(role = Role.Button, onClick = ::wake),
        )
        // The overlay is composed only while visible. Hiding it removes every button from the
        // composition, which is why focus moves to overlayFocus.
        if (visible) {
            // The gradient darkens the top quarter and the band from 54% down to the bottom edge,
            // behind the clock and the panel. The middle of the picture stays clear.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Black.copy(alpha = .64f),
                            .25f to Color.Transparent,
                            .54f to Color.Transparent,
                            1f to Color.Black.copy(alpha = .82f),
                        )
                    ),
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = if (television) 53.dp else 18.dp,
                        vertical = if (television) 33.dp else 16.dp,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        Text(
                            broadcastTime(currentBroadcast),
                            color = Color.White,
                            fontSize = if (television) 14.sp else 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                        )
                        TransportButton(
                            icon = ReceiverSymbol.Back,
                            label = tr("Retour"),
                            size = compactControl,
                            onClick = onBack,
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.End) {
                        if (showStats) {
                            // Each statistic appears only when known. Width 0 skips the
                            // resolution. A Format.NO_VALUE or zero bitrate skips that entry. A
                            // zero bandwidth estimate from the shared meter skips the last one.
                            // Example: 5 200 000 bps prints "5.2 Mb/s". With no segments, no text
                            // is drawn.
                            val size = player.videoSize
                            val format = player.videoFormat
                            val video = format?.bitrate ?: Format.NO_VALUE
                            val bandwidth = DefaultBandwidthMeter.getSingletonInstance(context).bitrateEstimate
                            val segments = buildList {
                                if (size.width > 0) add("▣ ${size.width}×${size.height}")
                                if (video > 0) add("↗ %.1f Mb/s".format(video / 1_000_000.0))
                                if (bandwidth > 0) add("⇣ %.1f Mb/s".format(bandwidth / 1_000_000.0))
                            }
                            if (segments.isNotEmpty()) {
                                Text(segments.joinToString("   "), color = Color.White, fontSize = if (television) 9.sp else 10.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Clip)
                            }
                        }
                        // A paused, ready player shows the pause label before anything that
                        // depends on kind. While buffering, the player is not playing but not
                        // READY either, so the kind label stays.
                        ReceiverPlaybackBadge(
                            label = when {
                                !playing && player.playbackState == Player.STATE_READY -> "En pause"
                                catchup -> "En différé"
                                live -> "En direct"
                                else -> "À la demande"
                            },
                            tint = if (catchup) ReceiverColors.amber else ReceiverColors.tint,
                            size = if (television) 8 else 9,
                        )
                    }
                }
                // The weighted spacer takes the free height and pushes the panel to the bottom.
                Spacer(Modifier.weight(1f))
                val panelShape = RoundedCornerShape(if (television) 16.dp else 13.dp)
                Column(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .widthIn(max = if (television) 680.dp else 720.dp)
                        .fillMaxWidth()
                        .background(Color(0xE30E1714), panelShape)
                        .border(1.dp, ReceiverColors.edge, panelShape)
                        .padding(if (television) 13.dp else 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The image shows only for live or catch-up broadcasts with a non-blank
                        // image URL.
                        if (broadcastTimeline && media.image.isNotBlank()) {
                            AsyncImage(
                                model = media.image,
                                contentDescription = null,
                                modifier = Modifier.size(37.dp, 29.dp).clip(RoundedCornerShape(5.dp)).background(Color.White.copy(alpha = .12f)).padding(2.dp),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                            // When a programme is known, its title leads and the media name
                            // becomes the smaller second line. Otherwise the media name alone is
                            // the title.
                            Text(
                                text = programme?.title ?: media.name,
                                color = ReceiverColors.ink,
                                fontSize = if (television) 17.sp else 19.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 21.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            if (programme != null) {
                                Text(media.name, color = ReceiverColors.muted, fontSize = 10.sp, maxLines = 1)
                            }
                        }
                    }
                    if (broadcastTimeline && programme != null) {
                        // The span is at least 1 ms, so a programme with equal start and end
                        // cannot divide by zero. Example for 20:00–21:00 with the point at 20:15:
                        // progress is 0.25. Points outside the programme clamp to 0 or 1.
                        val span = (programme.end - programme.start).coerceAtLeast(1L)
                        val progress = ((timelinePoint - programme.start).toFloat() / span).coerceIn(0f, 1f)
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth().height(2.dp),
                            color = if (catchup) ReceiverColors.amber else ReceiverColors.tint,
                            trackColor = Color.White.copy(alpha = 0.23f),
                        )
                        TimelineLabels(
                            broadcastTime(programme.start),
                            broadcastTime(timelinePoint),
                            broadcastTime(programme.end),
                        )
                    } else if (duration > 0L && seekable) {
                        // The slider appears only for a seekable item with a known positive
                        // duration. Dragging to 0.5 of 3 600 000 ms seeks to 1 800 000. Its focus
                        // is copied to seekHasFocus so Enter reaches the slider and does not
                        // toggle playback.
                        Slider(
                            value = (position.toFloat() / duration).coerceIn(0f, 1f),
                            onValueChange = {
                                wake()
                                player.seekTo((it * duration).toLong())
                                position = player.currentPosition
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(18.dp)
                                .onFocusChanged { state -> seekHasFocus = state.hasFocus },
                            thumb = {
                                Box(Modifier.size(12.dp).background(ReceiverColors.ink, CircleShape))
                            },
                            track = { sliderState ->
                                Box(Modifier.fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = .23f), CircleShape)) {
                                    // The inner box fills the track's width in proportion to the
                                    // slider's current fraction, which draws the played part.
                                    Box(Modifier.fillMaxWidth(sliderState.value).height(3.dp).background(ReceiverColors.tint, CircleShape))
                                }
                            },
                        )
                        // Passing null drops the middle label, leaving only the position and the
                        // duration.
                        TimelineLabels(mediaClock(position), null, mediaClock(duration))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The focus group keeps the three transport buttons together.
                        // transportHasFocus is true while any of them has focus, which turns off
                        // D-pad seeking so left/right moves between them.
                        Row(
                            Modifier
                                .onFocusChanged { transportHasFocus = it.hasFocus }
                                .focusGroup(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (seekable) {
                                TransportButton(
                                    label = tr("Reculer de 30 secondes"),
                                    visibleLabel = "−30",
                                    size = compactControl,
                                    onClick = { seekBy(-SEEK_STEP_MS) },
                                )
                            }
                            // The icon and label follow the polled playing flag, so after a press
                            // they can lag by up to one poll. Moving down from this button goes
                            // explicitly to the tracks button.
                            TransportButton(
                                icon = if (playing) ReceiverSymbol.Pause else ReceiverSymbol.Play,
                                label = tr(if (playing) "Mettre en pause" else "Reprendre"),
                                size = controlSize,
                                prominent = true,
                                onClick = {
                                    if (player.isPlaying) player.pause() else player.play()
                                    wake()
                                },
                                modifier = Modifier
                                    .focusRequester(transportFocus)
                                    .focusProperties { down = trackFocus },
                            )
                            if (seekable) {
                                TransportButton(
                                    label = tr("Avancer de 30 secondes"),
                                    visibleLabel = "+30",
                                    size = compactControl,
                                    onClick = { seekBy(SEEK_STEP_MS) },
                                )
                            }
                        }
                        Spacer(Modifier.weight(1f))
                        // The live button appears only during catch-up, and onGoLive is left to
                        // the caller. Moving up returns to play/pause.
                        if (catchup) {
                            ReceiverButton(
                                label = tr("Direct"),
                                icon = ReceiverSymbol.Live,
                                height = compactControl,
                                fontSize = 11.sp,
                                onClick = {
                                    onGoLive()
                                    wake()
                                },
                                modifier = Modifier.focusProperties { up = transportFocus },
                            )
                        }
                        // Each time the dialog opens from this button, it starts on the audio
                        // list.
                        TransportButton(
                            icon = ReceiverSymbol.Subtitles,
                            label = tr("Pistes audio et sous-titres"),
                            size = compactControl,
                            onClick = {
                                settingsOpen = true
                                trackKind = C.TRACK_TYPE_AUDIO
                                wake()
                            },
                            modifier = Modifier
                                .focusRequester(trackFocus)
                                .focusProperties { up = transportFocus },
                        )
                        TransportButton(
                            icon = ReceiverSymbol.Sliders,
                            label = tr("Audio et vidéo"),
                            size = compactControl,
                            onClick = {
                                settingsOpen = true
                                trackKind = -1
                                wake()
                            },
                            modifier = Modifier.focusProperties { up = transportFocus },
                        )
                    }
                }
            }
        }
    }
    // The dialog sits outside the root box, so it opens in its own window. While settingsOpen is
    // true, the hide timer never fires.
    if (settingsOpen) {
        AlertDialog(
            onDismissRequest = {
                settingsOpen = false
                wake()
            },
            confirmButton = {
                ReceiverButton(
                    label = tr("Fermer"),
                    onClick = {
                        settingsOpen = false
                        wake()
                    },
                )
            },
            title = { Text(tr(if (trackKind == -1) "Audio et vidéo" else "Pistes audio et sous-titres")) },
            text = {
                Column(
                    Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    if (trackKind == -1) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(tr("Remplir l’écran"), modifier = Modifier.weight(1f))
                            // The switch is controlled: it shows videoFill and only reports
                            // changes to the caller, which must pass the new value back in.
                            Switch(videoFill, onCheckedChange = onVideoFill)
                        }
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            ReceiverButton(label = "Audio", onClick = { trackKind = C.TRACK_TYPE_AUDIO }, prominent = trackKind == C.TRACK_TYPE_AUDIO)
                            ReceiverButton(label = tr("Sous-titres"), onClick = { trackKind = C.TRACK_TYPE_TEXT }, prominent = trackKind == C.TRACK_TYPE_TEXT)
                        }
                        // The kind is copied into a val so each click lambda uses the list kind
                        // that was on screen when it was composed.
                        val selectedKind = trackKind
                        // Automatic clears overrides for this type and re-enables it, which leaves
                        // the choice to the track selector. The dialog then closes.
                        ReceiverButton(label = tr("Automatique"), onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(selectedKind)
                                .setTrackTypeDisabled(selectedKind, false)
                                .build()
                            settingsOpen = false
                            wake()
                        })
                        // Only subtitles can be turned off completely; audio always keeps a track.
                        if (selectedKind == C.TRACK_TYPE_TEXT) {
                            ReceiverButton(label = tr("Désactivés"), onClick = {
                                player.trackSelectionParameters = player.trackSelectionParameters
                                    .buildUpon()
                                    .setTrackTypeDisabled(selectedKind, true)
                                    .build()
                                settingsOpen = false
                                wake()
                            })
                        }
                        // Lists every supported track of the chosen type across all current
                        // groups. The label falls back from the format label, to the display name
                        // of its language tag, to a 1-based index such as "#3" for the third
                        // track. Indexes restart in each group, so the fallbacks can repeat.
                        player.currentTracks.groups
                            .filter { it.type == selectedKind }
                            .forEach { group ->
                                for (index in 0 until group.length) {
                                    if (!group.isTrackSupported(index)) continue
                                    val format = group.getTrackFormat(index)
                                    ReceiverButton(
                                        label = format.label
                                            ?: format.language?.let { Locale.forLanguageTag(it).displayLanguage }
                                            ?: "#${index + 1}",
                                        prominent = group.isTrackSelected(index),
                                        onClick = {
                                            player.trackSelectionParameters = player.trackSelectionParameters
                                                .buildUpon()
                                                .setTrackTypeDisabled(selectedKind, false)
                                                .clearOverridesOfType(selectedKind)
                                                .addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(index)))
                                                .build()
                                            settingsOpen = false
                                            wake()
                                        },
                                    )
                                }
                            }
                    }
                }
            },
        )
    }
}

/**
 * SpaceBetween puts the start label at the left edge and the end label at the right edge. An
 * optional point label sits between them.
 */
@Composable
private fun TimelineLabels(start: String, point: String?, end: String) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
        Text(start, color = ReceiverColors.muted, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
        if (point != null) {
            Text(point, color = ReceiverColors.ink, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
        }
        Text(end, color = ReceiverColors.muted, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Minutes never roll over into hours. Example: 3 725 000 ms is 62 minutes and 5 seconds, printed
 * "62:05".
 */
private fun mediaClock(position: Long): String =
    "%d:%02d".format(position / 60_000, position / 1_000 % 60)

/**
 * A visible text label takes precedence over the icon. The background is chosen in order: focused,
 * then prominent, then a translucent default.
 */
@Composable
private fun TransportButton(
    icon: ReceiverSymbol? = null,
    label: String,
    size: Dp,
    modifier: Modifier = Modifier,
    prominent: Boolean = false,
    visibleLabel: String? = null,
    onClick: () -> Unit,
) {
    // Focus is held per button, so only the focused button changes its background and draws a
    // thicker border.
    var focused by remember { mutableStateOf(false) }
    val background = when {
        focused -> ReceiverColors.ink
        prominent -> ReceiverColors.tint
        else -> Color.White.copy(alpha = .13f)
    }
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .size(size)
            .clip(CircleShape)
            .background(background)
            .border(if (focused) 2.dp else 1.dp, ReceiverColors.edge, CircleShape)
            .semantics {
                contentDescription = label
            }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Light backgrounds, focused or prominent, get dark content, and the translucent default
        // gets light content, so the content stays readable.
        val content = if (focused || prominent) ReceiverColors.background else ReceiverColors.ink
        if (visibleLabel != null) {
            // The visible text is cleared from semantics, so accessibility services read only the
            // full label set on the box.
            Text(visibleLabel, modifier = Modifier.clearAndSetSemantics { }, color = content, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        } else if (icon != null) {
            // The icon is 47% of the button: 44 dp gives about 20.7 dp.
            ReceiverIcon(icon, size * .47f, content)
        }
    }
}

/**
 * The factory runs once for each hosted view. When clipVideo is true, a layout resource is
 * inflated and cast to PlayerView; otherwise the view is built in code.
 */
@Composable
internal fun PlayerSurface(
    owner: PlayerSurfaceOwner,
    modifier: Modifier = Modifier,
    clipVideo: Boolean = false,
) {
    AndroidView(
        factory = { viewContext ->
            val playerView = if (clipVideo) {
                LayoutInflater.from(viewContext)
                    .inflate(R.layout.guide_video, null, false) as PlayerView
            } else {
                PlayerView(viewContext)
            }
            playerView.useController = false
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
            playerView.isFocusable = false
            owner.attach(playerView)
            playerView
        },
        modifier = modifier,
        onRelease = owner::detach,
    )
}

/**
 * One 30 second step is shared by the media keys, the D-pad seek and the ±30 buttons.
 */
private const val SEEK_STEP_MS = 30_000L
