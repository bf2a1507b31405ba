/*
 * Fetches account status, catalogs, movie details, series episodes and programme guides from a
 * JSON API and turns the JSON into Account, Media and Programme values. Each request URL comes
 * from URLs.api with a Source, an action and optional parameters. Most calls go through read,
 * which runs a blocking OkHttp call on the IO dispatcher and throws on a failed status or missing
 * body. Guide requests use their own client and collect failures instead of throwing at once.
 */
package ca.draroto.rcvr

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class Xtream {
    /**
     * Redirects are not followed, so a 3xx reply is unsuccessful in read and becomes an error.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    // Shorter timeouts for programme guide requests.
    private val guideClient = client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(7, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(false)
        .build()

    /**
     * Returns the body text; use closes the response even when error throws an
     * IllegalStateException.
     */
    private suspend fun read(url: String) = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use {
            if (!it.isSuccessful) error("Serveur : HTTP ${it.code}")
            it.body?.string() ?: error("Réponse vide")
        }
    }

    suspend fun account(source: Source): Account {
        val response = JSONObject(read(URLs.api(source)))
        val user = response.optJSONObject("user_info") ?: error("Compte refusé")
        // An account counts as valid only when auth is 1 and status is exactly "Active";
        // connection counts become null when the field is JSON null or missing, and timezone falls
        // back to "UTC".
        return if (user.optInt("auth") == 1 && user.optString("status") == "Active") {
            Account(
                user.optString("exp_date"),
                user.optInt("active_cons").takeIf { !user.isNull("active_cons") },
                user.optInt("max_connections").takeIf { !user.isNull("max_connections") },
                response.optJSONObject("server_info")?.optString("timezone", "UTC") ?: "UTC"
            )
        } else error("Compte inactif ou identifiants incorrects")
    }

    suspend fun catalog(source: Source, type: String): List<Media> = withContext(Dispatchers.IO) {
        // Category names are optional: if this request or its parsing fails, every item is
        // labelled "Autres"; cancellation is rethrown so the coroutine still stops.
        val categories = try {
            val array = JSONArray(read(URLs.api(source, "get_${type}_categories")))
            (0 until array.length()).mapNotNull {
                array.optJSONObject(it)?.let { item -> item.optString("category_id") to item.optString("category_name") }
            }.toMap()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            emptyMap()
        }

        // For example, type "vod" gives "get_vod_streams", while "series" gives "get_series" and
        // reads series_id and cover.
        val action = if (type == "series") "get_series" else "get_${type}_streams"
        JSONArray(read(URLs.api(source, action))).let { array ->
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val id = item.optString(if (type == "series") "series_id" else "stream_id")
                // Items with a blank id or a stream_type of "radio" in any letter case are
                // dropped.
                if (id.isBlank() || item.optString("stream_type").equals("radio", true)) return@mapNotNull null
                // Archive days count only when tv_archive is 1 and are clamped, so 45 becomes 31;
                // name and num fall back to the id. After mapping, distinctBy keeps the first item
                // for each id.
                Media(
                    id, item.optString("name").ifBlank { id },
                    categories[item.optString("category_id")] ?: "Autres",
                    item.text(if (type == "series") "cover" else "stream_icon"),
                    item.text("container_extension").ifBlank { "mp4" },
                    item.text("epg_channel_id").trim(),
                    if (item.optInt("tv_archive") == 1) item.optInt("tv_archive_duration").coerceIn(0, 31) else 0,
                    item.text("num").ifBlank { id }, item.text("plot"),
                    item.optJSONArray("backdrop_path")?.optString(0).orEmpty(), item.text("year")
                )
            }
        }.distinctBy { it.id }
    }

    suspend fun movieDetails(source: Source, media: Media): Media {
        val root = JSONObject(read(URLs.api(source, "get_vod_info", mapOf("vod_id" to media.id))))
        val info = root.optJSONObject("info") ?: JSONObject()
        // Summary tries plot, then description, then the existing value; year keeps the first four
        // characters, so "2019-05-03" gives "2019".
        return media.copy(
            summary = info.text("plot").ifBlank { info.text("description").ifBlank { media.summary } },
            extension = root.optJSONObject("movie_data")
                ?.text("container_extension")
                ?.ifBlank { media.extension }
                ?: media.extension,
            year = info.text("releasedate").take(4).ifBlank { media.year }
        )
    }

    /**
     * Yields "" for a missing or JSON-null field, where optString would give the text "null".
     */
    private fun JSONObject.text(name: String) =
        if (isNull(name)) "" else optString(name)

    suspend fun episodes(source: Source, id: String): List<Media> {
        val episodes = JSONObject(read(URLs.api(source, "get_series_info", mapOf("series_id" to id)))).optJSONObject("episodes") ?: return emptyList()
        // Season keys sort numerically and non-numeric keys sort as 0; the get calls throw on a
        // malformed entry, failing the whole list.
        return episodes.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: 0 }.flatMap { season ->
            val list = episodes.getJSONArray(season)
            (0 until list.length()).map {
                val item = list.getJSONObject(it)
                Media(item.getString("id"), item.optString("title"), "Saison $season", "", item.optString("container_extension", "mp4"))
            }
        }
    }

    // Returns the first listing that covers the current time; otherwise merges what each action returned.
    suspend fun guide(source: Source, id: String, timezone: String): List<Programme> {
        val now = System.currentTimeMillis()
        // The fold carries the merged programmes and the last request failure.
        return (guideActions.fold(emptyList<Programme>() to null as Exception?) { (current, lastError), action ->
            try {
                val programmes = withContext(Dispatchers.IO) {
                    guideClient.newCall(
                        Request.Builder().url(
                            URLs.api(source, action, buildMap {
                                put("stream_id", id)
                                if (action == "get_short_epg") put("limit", "8")
                            })
                        ).build()
                    ).execute().use {
                        if (!it.isSuccessful) error("Guide : HTTP ${it.code}")
                        // An empty body parses as "" and throws, which is recorded as a failure
                        // below.
                        JSONObject(it.body?.string().orEmpty())
                            .optJSONArray("epg_listings")
                            ?.let { listings -> parseXtreamListings(listings, timezone) }
                            .orEmpty()
                    }
                }

                // A listing covers now when start <= now < end; it is returned at once and later
                // actions are skipped.
                if (programmes.any { now < it.end && it.start <= now }) return programmes
                if (programmes.isNotEmpty()) {
                    // Merged results keep one programme per start time, ordered by start.
                    current
                        .plus(programmes)
                        .distinctBy { it.start }
                        .sortedBy { it.start } to lastError
                } else current to lastError
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (requestFailure: Exception) {
                // A failure keeps what was gathered; the last error is thrown only if nothing was
                // gathered at all.
                current to requestFailure
            }
        }).let { (cached, lastError) -> lastError?.takeIf { cached.isEmpty() }?.let { throw it } ?: cached }
    }

    private companion object {
        val guideActions = listOf("get_short_epg", "get_simple_data_table")
    }
}
