/*
 * Stores each source's channel list as JSON in an atomic file and coordinates guide refreshes that
 * combine XMLTV feeds with per-channel provider requests. cached reads the stored channels back
 * together with the cache's programmes, and storeCatalogue writes them. refresh runs the feed
 * downloads and an early wave of per-channel requests concurrently, then requests the remaining
 * channels. Meanwhile a collector coroutine batches changed channel ids from a shared channel and
 * hands fresh programmes to onUpdated. Closing that channel once every producer has finished lets
 * the collector drain and exit before expired entries are pruned.
 */
package ca.draroto.rcvr

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class GuideRepository(
    context: Context,
    private val cache: GuideCache,
    private val api: Xtream,
    private val fireTv: Boolean = false
) {
    private val catalogues = File(context.filesDir, "guide-catalogues")

    suspend fun cached(source: Source): Pair<List<Media>, Map<String, List<Programme>>> =
        withContext(Dispatchers.IO) {
            // Any failure reading or parsing the catalogue, including a file that was never
            // written, gives an empty channel list instead of an error.
            val channels = runCatching {
                JSONArray(String(catalogueFile(source).readFully())).let { values ->
                    List(values.length()) { index ->
                        values.getJSONObject(index).let { item ->
                            Media(
                                id = item.getString("id"),
                                name = item.getString("name"),
                                category = item.getString("category"),
                                image = item.optString("logo"),
                                guideId = item.optString("guide"),
                                archive = item.optInt("archive"),
                                number = item.optString("number")
                            )
                        }
                    }
                }
            }.getOrDefault(emptyList())
            channels to cache.read(source.id)
        }

    suspend fun storeCatalogue(source: Source, channels: List<Media>) {
        withContext(Dispatchers.IO) {
            catalogues.mkdirs()
            val file = catalogueFile(source)
            JSONArray().apply {
                channels.forEach {
                    put(
                        JSONObject()
                            .put("id", it.id).put("name", it.name).put("category", it.category)
                            .put("logo", it.image).put("guide", it.guideId).put("archive", it.archive)
                            .put("number", it.number)
                    )
                }
            }.toString().toByteArray().let { bytes ->
                val output = file.startWrite()
                // The new file replaces the old one only after all bytes are written. On any
                // failure, failWrite discards the partial output so the previous catalogue stays
                // readable, and the error is rethrown.
                try {
                    output.write(bytes)
                    file.finishWrite(output)
                } catch (error: Exception) {
                    file.failWrite(output)
                    throw error
                }
            }
        }
    }

    /**
     * The name is the hex SHA-256 of id, server and username joined by NUL characters. The same
     * source id on another server or account therefore gets its own file. The 32 digest bytes
     * become 64 hex characters.
     */
    private fun catalogueFile(source: Source) =
        AtomicFile(File(catalogues, MessageDigest.getInstance("SHA-256").digest(
            listOf(source.id, source.server, source.username).joinToString("\u0000").toByteArray()
        ).joinToString("") { "%02x".format(it) } + ".json"))

    suspend fun refresh(
        source: Source,
        channels: List<Media>,
        timezone: String,
        priorityIds: List<String>,
        onUpdated: (Map<String, List<Programme>>) -> Unit
    ): Boolean = coroutineScope {
        // Buffers up to eight id sets; once it is full, senders suspend until the collector
        // catches up.
        val notifications = Channel<Set<String>>(8)
        val ui = launch {
            // If the channel is closed before anything is sent, the collector ends without calling
            // onUpdated.
            var pending = notifications.receiveCatching().getOrNull() ?: return@launch
            if (fireTv) delay(300)
            while (true) {
                val ids = pending.toMutableSet()
                // Drains everything already queued into one set, so a burst of updates costs a
                // single cache read and onUpdated call. On Fire TV, the 300 ms delay lets more ids
                // accumulate first.
                while (true) ids += notifications.tryReceive().getOrNull() ?: break
                onUpdated(withContext(Dispatchers.IO) { cache.read(source.id, ids) })
                pending = notifications.receiveCatching().getOrNull() ?: break
                if (fireTv) delay(300)
            }
        }
        val startTime = System.currentTimeMillis()
        // Priority channels come first, in the order given, followed by the rest, and distinctBy
        // keeps the first occurrence. For example, priorityIds [c] with channels [a, b, c] gives
        // [c, a, b]. Priority ids missing from channels are dropped.
        val (orderedChannels, currentIds) = withContext(Dispatchers.IO) {
            val byId = channels.associateBy { it.id }
            (priorityIds.mapNotNull(byId::get) + channels).distinctBy { it.id } to
                cache.currentChannelIds(source.id, startTime)
        }
        val xml = async {
            // The provider guide, as a null url, is tried before the feeds, and the feeds run in
            // reverse list order.
            val feeds: List<String?> =
                (if (source.useProviderGuide) listOf<String?>(null) else emptyList()) +
                    source.feeds.map { it.url }.reversed()
            var updated = 0
            for (url in feeds) {
                ensureActive()
                // A failing feed is skipped so later feeds still run. Cancellation is rethrown so
                // the enclosing scope can stop.
                try {
                    updated += cache.refresh(source, channels, url, timezone) { notifications.send(it) }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {}
            }
            updated
        }
        // Listings for the first few channels without current guide data are
        // requested during the XMLTV download rather than after it has
        // finished. Fire TV caps this initial wave.
        val preferredMissing = if (source.useProviderGuide) {
            // Only the first eight channels in priority order are considered for the early wave.
            orderedChannels.take(8).filter { it.id !in currentIds }
        } else emptyList()
        val quickChannels = if (fireTv) preferredMissing.take(4) else preferredMissing
        val quick = async {
            refreshChannels(this@coroutineScope, source, timezone, notifications, quickChannels)
        }
        val xmlUpdated = xml.await()
        val quickUpdated = quick.await()
        val providerUpdated = if (!source.useProviderGuide) 0
        else {
            // Skip channels the quick wave already tried and those that now
            // have current guide data.
            val now = withContext(Dispatchers.IO) {
                cache.currentChannelIds(source.id, startTime)
            }
            // Rebuilds the same set that quickChannels holds.
            val quickIds = (if (fireTv) preferredMissing.take(4) else preferredMissing)
                .map { it.id }.toHashSet()
            val missing = orderedChannels.filter { it.id !in quickIds && it.id !in now }
            refreshChannels(this@coroutineScope, source, timezone, notifications, missing)
        }
        // Closing must wait until both fetch phases finish, because both send into the channel.
        // The join then lets the collector flush the last ids.
        notifications.close()
        ui.join()
        withContext(Dispatchers.IO) { cache.pruneExpired(source.id) }
        // True when any phase reported at least one update.
        xmlUpdated + quickUpdated + providerUpdated > 0
    }

    private suspend fun refreshChannels(
        scope: CoroutineScope,
        source: Source,
        timezone: String,
        notifications: Channel<Set<String>>,
        channelsToFetch: List<Media>
    ): Int {
        var channelCount = 0
        var emptyBatches = 0
        // Channels are fetched in small concurrent groups: two at a time on
        // Fire TV, three elsewhere.
        for (group in channelsToFetch.asSequence().chunked(if (fireTv) 2 else 3)) {
            // Each result is true when listings were merged, false when the provider returned
            // none, or null when the request failed.
            val attempted = group.map { channel ->
                scope.async {
                    try {
                        val entries = api.guide(source, channel.id, timezone)
                        if (entries.isEmpty()) false else {
                            // Merging before notifying means the collector's cache read already
                            // sees the new entries.
                            withContext(Dispatchers.IO) { cache.merge(source.id, channel.id, entries, false) }
                            notifications.send(setOf(channel.id))
                            true
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        null
                    }
                }
            }.map { it.await() }
            channelCount += attempted.count { it == true }
            // A group resets the counter if any request succeeded, even with empty listings. Three
            // all-failed groups in a row raise it to 3. Outside Fire TV, the counter never ends
            // the loop.
            if (attempted.any { it != null }) emptyBatches = 0 else emptyBatches++
            // On Fire TV, stop after three consecutive groups in which every
            // request failed.
            if (fireTv && emptyBatches == 3) break
        }
        // Counts only the channels whose listings were merged.
        return channelCount
    }
}
