/*
 * Renders a browsable media catalogue and a per-title detail page with Jetpack Compose.
 * ReceiverCatalogue holds the search text, chosen category and page size as local state and
 * filters the caller's catalog list from them. With no search typed, it features the first match
 * as a wide banner, and it lays the remaining matches out as PosterTile cards in an adaptive grid
 * that grows by 60 items per press. Choosing an item hands its Media to onSelect.
 * ReceiverMediaDetails shows that item's poster and text, then either MediaActions buttons for
 * "vod" or, for "series", the episodes grouped by category with one MediaActions row each.
 */
package ca.draroto.rcvr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Does not own the catalogue: catalog, kind and busy come from the caller, and switching between
 * films and series only calls onKind. The enabled flag is forwarded to every control as focusable
 * or enabled, so turning it off stops the grid, search field and buttons from taking input.
 */
@Composable
fun ReceiverCatalogue(
    kind: String,
    catalog: List<Media>,
    busy: Boolean,
    enabled: Boolean,
    onKind: (String) -> Unit,
    onSelect: (Media) -> Unit,
    onDownloads: () -> Unit
) {
    val television = isTelevision()
    // Keyed on kind, so switching between "vod" and "series" recreates this state and clears both
    // the category and the query.
    var category by remember(kind) { mutableStateOf<String?>(null) }
    var query by remember(kind) { mutableStateOf("") }
    // Not keyed, so an open category picker stays open across a kind change.
    var categoryOpen by remember { mutableStateOf(false) }
    // Keyed on every filter input, so any change restarts paging at 60. For example, after two
    // presses of the more button (180 visible), typing one letter drops the grid back to 60.
    var visibleCount by remember(query, kind, category) { mutableIntStateOf(60) }
    // Categories keep the order of their first appearance in catalog, with duplicates removed, and
    // are recomputed only when a different catalog list arrives.
    val categories = remember(catalog) { catalog.map { it.category }.distinct() }

    // The query is trimmed before matching and compared case-insensitively. A query of only spaces
    // therefore passes every name, so only the category narrows the list.
    val shown = remember(catalog, query, category) {
        val word = query.trim()
        catalog.filter {
            (category == null || it.category == category) &&
                    it.name.contains(word, ignoreCase = true)
        }
    }
    // Without a search, the first match is featured above the grid.
    val hero = if (query.isBlank()) shown.firstOrNull() else null
    // Removing the featured item keeps it from appearing twice. With ten matches and no query, the
    // banner shows match 0 and the grid shows the other nine. When a search is typed or nothing
    // matches, results is the same list as shown.
    val results = if (hero == null) shown else shown.drop(1)
    // One requester is both handed to ReceiverTvFocus with the enabled flag and attached to the
    // Films button below, linking that helper to that button.
    val focus = remember { FocusRequester() }
    ReceiverTvFocus(focus, enabled)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 550dp of width, the three filter buttons get their own row and the search goes on
        // a full-width row under them. Otherwise everything shares one row with the search pushed
        // to the right.
        val compact = maxWidth < 550.dp
        val controlHeight = if (television) 28.dp else 38.dp
        val controlText = if (television) 10.sp else 13.sp

        // Declared once and invoked inside whichever Row the layout picks, so its buttons become
        // children of that Row. That is why the Spacer weight in the wide layout can push the
        // search to the end.
        val content: @Composable () -> Unit = {
            ReceiverButton(
                { onKind("vod") }, tr("Films"), ReceiverSymbol.Film,
                modifier = Modifier.focusRequester(focus), prominent = kind == "vod",
                focusable = enabled, height = controlHeight, fontSize = controlText
            )
            ReceiverButton(
                { onKind("series") }, tr("Séries"), ReceiverSymbol.Guide,
                prominent = kind == "series", focusable = enabled,
                height = controlHeight, fontSize = controlText
            )
            if (categories.isNotEmpty()) {
                // A null category means no filter, and the button then shows the all-catalogue
                // label.
                val label = category ?: tr("Tout le catalogue")
                // The width cap, 134dp when compact and 180dp otherwise, keeps a long category
                // name from taking over the row.
                ReceiverButton(
                    { categoryOpen = true }, label, ReceiverSymbol.Filter,
                    modifier = Modifier.widthIn(
                        max = if (compact) 134.dp else 180.dp
                    ),
                    focusable = enabled, height = controlHeight, fontSize = controlText
                )
            }
        }

        // Takes the modifier from the caller, so the same field and button fill the width in the
        // compact layout but get a fixed 245dp in the wide one.
        val search: @Composable (Modifier) -> Unit = { modifier ->
            Row(
                modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each keystroke writes query, which changes the remember keys above and refilters
                // the list. weight(1f) gives the field whatever width the downloads button leaves.
                OutlinedTextField(
                    query, { query = it }, Modifier.weight(1f),
                    enabled = enabled,
                    textStyle = LocalTextStyle.current.copy(
                        fontSize = controlText
                    ),
                    placeholder = {
                        Text(
                            tr("Rechercher un titre"), fontSize = controlText,
                            color = ReceiverColors.muted, maxLines = 1
                        )
                    },
                    leadingIcon = { ReceiverSymbolIcon(ReceiverSymbol.Search) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Search, autoCorrectEnabled = false
                    ),
                    shape = RoundedCornerShape(9.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = ReceiverColors.panel,
                        unfocusedContainerColor = ReceiverColors.panel,
                        focusedBorderColor = ReceiverColors.tint,
                        unfocusedBorderColor = ReceiverColors.edge
                    )
                )
                // Only an accessibilityLabel is passed, with no visible text, so this button shows
                // just the download icon.
                ReceiverButton(
                    onDownloads, accessibilityLabel = tr("Téléchargements"),
                    icon = ReceiverSymbol.Download, focusable = enabled,
                    height = controlHeight, fontSize = controlText
                )
            }
        }

        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (compact) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) { content() }
                search(Modifier.fillMaxWidth())
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    content()
                    Spacer(Modifier.weight(1f))
                    search(Modifier.width(245.dp))
                }
            }

            // Busy wins: while loading, the spinner replaces the grid even when matches exist. The
            // empty message appears only when loading is done and nothing matched.
            if (busy || shown.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (busy) {
                        CircularProgressIndicator(
                            Modifier.size(26.dp), strokeWidth = 2.dp
                        )
                    } else {
                        Text(tr("Aucun résultat"), color = ReceiverColors.muted)
                    }
                }
            } else LazyVerticalGrid(
                columns = GridCells.Adaptive(if (television) 120.dp else 135.dp),
                contentPadding = PaddingValues(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The banner spans the full row through maxLineSpan, whatever the column count.
                hero?.let { media ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Box(
                            Modifier.fillMaxWidth()
                                .height(if (media.backdrop.ifBlank { media.image }.isBlank()) {
                                    155.dp
                                } else if (television) {
                                    196.dp
                                } else {
                                    235.dp
                                })
                                .clip(RoundedCornerShape(14.dp))
                                .background(ReceiverColors.panel),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The wide backdrop is preferred, and the poster image is used only
                            // when the backdrop is blank.
                            val image = media.backdrop.ifBlank { media.image }
                            if (image.isNotBlank()) {
                                AsyncImage(
                                    image, null, Modifier.matchParentSize(),
                                    contentScale = ContentScale.Crop
                                )
                                // The overlay stays transparent down to 12% of the height, then
                                // darkens to 48% black at 65% and 93% black at the bottom, behind
                                // the white title. It is drawn only when an image is present.
                                Box(
                                    Modifier.matchParentSize().background(
                                        Brush.verticalGradient(
                                            0.12f to Color.Transparent,
                                            0.65f to Color.Black.copy(
                                                alpha = 0.48f
                                            ),
                                            1f to Color.Black.copy(
                                                alpha = 0.93f
                                            )
                                        )
                                    )
                                )
                            }
                            // The text is anchored to the bottom-left corner, over the darkest
                            // part of the gradient.
                            Column(
                                Modifier.align(Alignment.BottomStart).padding(17.dp),
                                verticalArrangement = Arrangement.spacedBy(7.dp)
                            ) {
                                Text(
                                    media.name, color = Color.White,
                                    fontSize = if (television) 28.sp else 30.sp,
                                    maxLines = 2,
                                    lineHeight = 33.sp,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis
                                )
                                if (media.summary.isNotBlank()) {
                                    Text(
                                        media.summary, maxLines = 2,
                                        color = ReceiverColors.ink,
                                        fontSize = 13.sp,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                                // The banner Box has no click handler, so this button is the only
                                // way to open the featured item.
                                ReceiverButton(
                                    { onSelect(media) }, tr("Voir les détails"),
                                    ReceiverSymbol.Arrow, prominent = true,
                                    focusable = enabled,
                                    height = controlHeight, fontSize = controlText
                                )
                            }
                        }
                    }
                }
                // The header is shown only when grid items follow. A non-blank query takes
                // precedence over kind, and any kind other than "vod" gets the series label.
                if (results.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            when {
                                query.isNotBlank() -> tr("Résultats de recherche")
                                kind == "vod" -> tr("Films")
                                else -> tr("Séries")
                            },
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                }
                // Items are keyed by id. Lazy lists reject duplicate keys, so ids must be unique
                // within results.
                val visible = results.take(visibleCount)
                items(visible.size, key = { visible[it].id }) { index ->
                    val item = visible[index]
                    PosterTile(item, television, enabled) { onSelect(item) }
                }
                // Each press adds 60 more items. With 150 results the grid shows 60, then 120,
                // then all 150, and the button disappears.
                if (results.size > visibleCount) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        ReceiverButton(
                            { visibleCount += 60 }, tr("Afficher plus"),
                            focusable = enabled
                        )
                    }
                }
            }
        }
    }

    // The picker is composed outside the layout box, after the main content. Its first choice is
    // null, which stands for the whole catalogue.
    if (categoryOpen) ReceiverPicker(tr("Catégorie"), { categoryOpen = false }) {
        val choices = listOf<String?>(null) + categories
        items(choices.size) { index ->
            val choice = choices[index]
            ReceiverButton(
                {
                    // Setting the category also resets visibleCount through its remember key, and
                    // then the picker closes.
                    category = choice
                    categoryOpen = false
                },
                choice ?: tr("Tout le catalogue"), ReceiverSymbol.Filter,
                prominent = category == choice, fullWidth = true
            )
        }
    }
}

/**
 * Tracks focus on its own to draw a thicker 2dp border in the ink colour. onFocusChanged sits
 * before clickable in the chain, so it observes the clickable's focus target. clickable(enabled)
 * turns off both clicks and focus when enabled is false.
 */
@Composable
internal fun PosterTile(
    media: Media,
    television: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(9.dp)
    Column(
        Modifier.fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(ReceiverColors.panel)
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) ReceiverColors.ink else ReceiverColors.edge, shape
            )
            .clickable(enabled, onClick = onClick)
            .padding(7.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Tiles without an image are shorter, and each grid row takes the height of its tallest
        // tile. With a 0.76 ratio, a 135dp tile minus 14dp of padding gives a 121dp-wide poster
        // about 159dp tall.
        if (media.image.isNotBlank()) {
            AsyncImage(
                media.image, null, Modifier.fillMaxWidth()
                    .aspectRatio(0.76f)
                    .clip(RoundedCornerShape(6.dp)),
                contentScale = if (television) ContentScale.Fit else ContentScale.Crop
            )
        }
        Text(
            media.name, color = ReceiverColors.ink, maxLines = 2, fontSize = if (television) 12.sp else 14.sp,
            overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold
        )
        if (media.year.isNotBlank()) {
            Text(
                media.year, color = ReceiverColors.muted,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * The expression body wraps all content in ReceiverSection, which gets the title and onBack. For
 * series, a null episodes list is treated the same as an empty one.
 */
@Composable
fun ReceiverMediaDetails(
    media: Media,
    kind: String,
    episodes: List<Media>?,
    busy: Boolean,
    onBack: () -> Unit,
    onWatch: (Media) -> Unit,
    onDownload: (Media) -> Unit
) = ReceiverSection(media.name, onBack) {
    LazyColumn(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Column(
                Modifier.fillMaxWidth()
                    .background(ReceiverColors.panel, RoundedCornerShape(13.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (media.image.isNotBlank()) {
                        AsyncImage(
                            media.image, null, Modifier.width(90.dp)
                                .height(126.dp)
                                .clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Fit
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            media.name, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                        if (media.year.isNotBlank()) {
                            Text(media.year, color = ReceiverColors.muted)
                        }
                        if (media.summary.isNotBlank()) {
                            Text(media.summary, color = ReceiverColors.muted)
                        }
                    }
                }
                // Only films get actions on the title card, and they are disabled while busy.
                if (kind == "vod") MediaActions(
                    media, onWatch, onDownload, enabled = !busy
                )
            }
        }
        if (busy) item {
            Text(
                tr("Chargement…"),
                color = ReceiverColors.muted
            )
        }
        // Episodes are listed only for series and only once loading ends. Grouping keeps the
        // groups in the order their first episode appears, and each group's label is followed by
        // its episodes.
        if (kind == "series" && !busy) {
            if (episodes.isNullOrEmpty()) item {
                Text(
                    tr("Aucun épisode"), color = ReceiverColors.muted
                )
            }
            for ((group, items) in (episodes ?: emptyList()).groupBy { it.category }) {
                item {
                    Text(
                        group, color = ReceiverColors.muted,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Keys share one LazyColumn across all groups, so episode ids must be unique
                // across the whole series, not just within a group.
                items(items.size, key = { items[it].id }) { index ->
                    val episode = items[index]
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(episode.name, color = ReceiverColors.ink)
                        // Episode buttons keep the default enabled = true; this block is reached
                        // only when busy is false.
                        MediaActions(episode, onWatch, onDownload)
                    }
                }
            }
        }
    }
}

/**
 * Puts the prominent watch button before the download button, and the single enabled flag applies
 * to both.
 */
@Composable
internal fun MediaActions(
    media: Media,
    onWatch: (Media) -> Unit,
    onDownload: (Media) -> Unit,
    enabled: Boolean = true
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        ReceiverButton(
            { onWatch(media) }, tr("Regarder"), ReceiverSymbol.Play,
            prominent = true, enabled = enabled
        )
        ReceiverButton(
            { onDownload(media) }, tr("Télécharger"), ReceiverSymbol.Download,
            enabled = enabled
        )
    }
}
