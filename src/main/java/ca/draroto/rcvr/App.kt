package ca.draroto.rcvr

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Opens a side-menu entry. "Réglages" opens the settings over the current tab; any other entry
 * becomes the tab, and a new tab starts the catalogue on films. Details and the menu close.
 */
fun selectTab(
    tab: MutableState<String>, type: MutableState<String>, settings: MutableState<SettingsPage?>,
    detail: MutableState<Media?>, menuOpen: MutableState<Boolean>, selected: String,
) {
    if (selected == "Réglages") settings.value = SettingsPage.Main else {
        if (tab.value != selected) type.value = "vod"
        tab.value = selected
        settings.value = null
    }
    detail.value = null
    menuOpen.value = false
}

/** Back from a settings page goes to the settings list, and from the list out of the settings. */
fun closeSettings(settings: MutableState<SettingsPage?>) {
    settings.value = settings.value?.takeIf { it != SettingsPage.Main }?.let { SettingsPage.Main }
}

/**
 * Plays media of the active source: kind is "live", "catchup", "vod", "series" or "offline";
 * address replaces the source's stream address (catch-up, a downloaded file). fullScreen opens
 * the player screen on it. The last live channel is kept for the guide's preview.
 */
fun playMedia(
    vault: Vault, player: ExoPlayer, source: MutableState<Source?>, selectedMedia: MutableState<Media?>,
    playbackKind: MutableState<String>, playing: MutableState<Pair<Media, String>?>, archiveStart: MutableState<Long>,
    formatFallback: MutableState<Boolean>, playbackStarted: MutableState<Boolean>, media: Media, kind: String,
    fullScreen: Boolean, address: String? = null,
) {
    val url = address ?: URLs.stream(source.value ?: return, if (kind == "vod") "movie" else kind, media)
    if (kind == "live") source.value?.let { vault.secret("guide.channel.${it.id}", media.id) }
    if (kind != "catchup") archiveStart.value = 0L
    playbackKind.value = kind
    formatFallback.value = false
    playbackStarted.value = false
    playing.value = media to url
    if (fullScreen) selectedMedia.value = media
    player.setMediaItem(MediaItem.fromUri(url))
    player.prepare()
    player.play()
}

/**
 * Plays a guide choice: live while its programme is on (or with no programme), catch-up for a
 * programme that has ended or is restarted from its beginning, within the channel's archive.
 */
fun playGuide(
    guideChoice: MutableState<GuideChoice?>, source: MutableState<Source?>, vault: Vault, player: ExoPlayer,
    selectedMedia: MutableState<Media?>, playbackKind: MutableState<String>, playing: MutableState<Pair<Media, String>?>,
    archiveStart: MutableState<Long>, formatFallback: MutableState<Boolean>, playbackStarted: MutableState<Boolean>,
    error: MutableState<String?>, account: MutableState<Account?>, choice: GuideChoice, startFromBeginning: Boolean,
) {
    guideChoice.value = choice
    val current = source.value ?: return
    val programme = choice.programme
    val now = System.currentTimeMillis()
    when {
        programme == null || (programme.start <= now && now < programme.end && !startFromBeginning) -> playMedia(
            vault, player, source, selectedMedia, playbackKind, playing, archiveStart, formatFallback, playbackStarted,
            choice.channel, "live", false,
        )
        programme.start > now -> error.value = "Cette émission n’a pas encore commencé."
        !canReplay(choice.channel, programme, now) -> error.value = "Le fournisseur ne propose pas le rattrapage pour cette émission."
        else -> {
            val address = URLs.catchup(current, choice.channel, programme, account.value?.timezone ?: "UTC")
            archiveStart.value = programme.start
            playMedia(
                vault, player, source, selectedMedia, playbackKind, playing, archiveStart, formatFallback, playbackStarted,
                choice.channel, "catchup", false, address,
            )
        }
    }
}

/** Keeps the film or episode to download and asks for the folder to save it in. */
fun requestDownload(
    folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>, source: MutableState<Source?>, type: MutableState<String>,
    pendingDownload: MutableState<Pair<Media, String>?>, error: MutableState<String?>, media: Media,
) {
    val current = source.value ?: return
    pendingDownload.value = media to URLs.stream(current, if (type.value == "series") "series" else "movie", media)
    try {
        folderPicker.launch(null)
    } catch (_: ActivityNotFoundException) {
        pendingDownload.value = null
        error.value = "Cet appareil ne propose pas de sélecteur de dossier."
    }
}

/** Starts DownloadService on the picked folder with what its onStartCommand reads. */
fun startDownload(context: Context, download: Pair<Media, String>, folder: Uri) {
    val (media, url) = download
    context.startForegroundService(
        Intent(context, DownloadService::class.java).putExtra("id", media.id).putExtra("name", media.name)
            .putExtra("url", url).putExtra("folder", folder.toString()).putExtra("extension", media.extension)
    )
}

/** Stars or unstars a channel of the active source, saves it, and sends it to the cloud when sync is on. */
fun toggleFavorite(
    vault: Vault, scope: CoroutineScope, source: MutableState<Source?>, favorites: MutableState<Set<String>>,
    cloudOn: MutableState<Boolean>, cloud: Cloud, error: MutableState<String?>, media: Media,
) {
    val current = source.value ?: return
    val key = "${current.id}:${media.id}"
    val favorite = key !in favorites.value
    favorites.value = if (favorite) favorites.value + key else favorites.value - key
    vault.favorites(favorites.value)
    if (cloudOn.value) scope.launch {
        try {
            cloud.favorites(current.id, mapOf(media.id to favorite))
        } catch (e: Exception) {
            error.value = e.message
        }
    }
}

/** The channel lists chosen for a source, saved with it. */
fun savedLists(vault: Vault, id: String): List<String> =
    vault.secret("guide.lists.$id")?.let(::JSONArray)?.let { array -> (0 until array.length()).map(array::getString) }.orEmpty()

fun keepLists(vault: Vault, id: String, lists: List<String>) = vault.secret("guide.lists.$id", JSONArray(lists).toString())

/** Brings a source's favourites and channel lists from the cloud into the app and the vault. */
suspend fun syncPreferences(
    cloud: Cloud, vault: Vault, favorites: MutableState<Set<String>>, source: MutableState<Source?>,
    selectedLists: MutableState<List<String>>, id: String,
) {
    val remote = cloud.favorites(id)
    favorites.value = favorites.value.filterNot { it.startsWith("$id:") }.toSet() + remote.map { "$id:$it" }
    vault.favorites(favorites.value)
    cloud.lists(id)?.let { lists ->
        keepLists(vault, id, lists)
        if (source.value?.id == id) selectedLists.value = lists
    }
}
