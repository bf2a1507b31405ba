/*
 * Keeps electronic programme guide listings in a local SQLite table and fills it from an XMLTV
 * feed. refresh downloads the feed, unpacks it if it is gzipped, and streams it through a pull
 * parser. ChannelMatcher ties each XMLTV channel id to the requested Media, and the parsed rows
 * are buffered and written in transactions of 400. After each write, onBatch gets the channels
 * that changed, and at the end rows that ended more than seven days ago are deleted. The read
 * overloads and currentChannelIds query the same table, and merge writes caller-supplied entries
 * through the same batch writer.
 */
package ca.draroto.rcvr

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Xml
import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/**
 * One table holds all sources, so every query and delete filters on source first.
 */
class GuideCache(context: Context) :
    SQLiteOpenHelper(context, "guide.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The key (source, channel, start) allows a single row per channel and start time, so a
        // second programme with the same start replaces or loses to the first, depending on
        // saveBatch's conflict mode.
        db.execSQL("""CREATE TABLE programmes(
                source TEXT, channel TEXT, start INTEGER, end INTEGER, title TEXT,
                description TEXT, PRIMARY KEY(source, channel, start)
            )""")
        // The index leads with source and channel and ends with end, which serves the "end >
        // cutoff" reads and the "end <= cutoff" delete in prune.
        db.execSQL("CREATE INDEX guide_time ON programmes(source, channel, end)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun read(source: String): Map<String, List<Programme>> {
        val result = mutableMapOf<String, MutableList<Programme>>()
        // Conserve les émissions terminées depuis moins de 7 jours
        val now = System.currentTimeMillis() - 604_800_000L
        readableDatabase.rawQuery(
            """SELECT channel, title, description, start, end FROM programmes
                WHERE source = ? AND end > ? ORDER BY channel, start""",
            arrayOf(source, now.toString())
        ).use { c ->
            while (c.moveToNext()) result.getOrPut(c.getString(0)) { mutableListOf() }
                .add(Programme(c.getString(1), c.getString(2), c.getLong(3), c.getLong(4)))
        }
        return result
    }

    /**
     * Uses the same seven-day window as the other reads, for one channel only.
     */
    fun read(source: String, channel: String): List<Programme> {
        val now = System.currentTimeMillis() - 604_800_000L
        return buildList {
            readableDatabase.rawQuery(
                """SELECT title, description, start, end FROM programmes
                    WHERE source = ? AND channel = ? AND end > ? ORDER BY start""",
                arrayOf(source, channel, now.toString())
            ).use { c ->
                while (c.moveToNext()) add(Programme(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3)))
            }
        }
    }

    /** Charge seulement les chaînes demandées. */
    fun read(source: String, channels: Set<String>): Map<String, List<Programme>> {
        // Every requested channel is pre-filled with an empty list, so a channel without rows
        // still maps to an empty list. The getValue call below cannot miss, because the IN clause
        // only returns requested channels.
        val result = channels.associateWith { mutableListOf<Programme>() }
        val cutoff = (System.currentTimeMillis() - 604_800_000L).toString()
        // Requêtes par lots pour rester sous la limite de variables SQLite
        for (batch in channels.chunked(400)) {
            val placeholders = batch.joinToString(",") { "?" }
            readableDatabase.rawQuery(
                """SELECT channel, title, description, start, end FROM programmes
                    WHERE source = ? AND end > ? AND channel IN ($placeholders)
                    ORDER BY channel, start""",
                (listOf(source, cutoff) + batch).toTypedArray()
            ).use { cursor ->
                while (cursor.moveToNext()) result.getValue(cursor.getString(0))
                    .add(Programme(cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getLong(4)))
            }
        }
        return result
    }

    /** Chaînes ayant une émission en cours à l'instant donné, sans charger le guide complet. */
    fun currentChannelIds(source: String, now: Long): Set<String> = buildSet {
        val timestamp = now.toString()
        readableDatabase.rawQuery(
            "SELECT DISTINCT channel FROM programmes WHERE source = ? AND start <= ? AND end > ?",
            arrayOf(source, timestamp, timestamp)
        ).use { cursor -> while (cursor.moveToNext()) add(cursor.getString(0)) }
    }

    /**
     * Entries that ended more than seven days ago, or that have end <= start, are dropped before
     * writing. With replaceExisting = false, rows that already exist with the same key are kept.
     * 900 entries become transactions of 400, 400 and 100.
     */
    fun merge(source: String, channel: String, entries: List<Programme>, replaceExisting: Boolean = true) {
        val cutoff = System.currentTimeMillis() - 604_800_000L
        entries.asSequence()
            .filter { it.end > cutoff && it.end > it.start }
            .map { CachedProgramme(channel, it) }
            .chunked(BATCH_SIZE)
            .forEach { saveBatch(source, it, replaceExisting) }
    }

    /**
     * Returns the number of rows written, counting one per programme per matched channel. Every
     * write goes through saveBatch's default REPLACE mode.
     */
    suspend fun refresh(
        source: Source,
        channels: List<Media>,
        feedURL: String? = null,
        timezone: String = "UTC",
        onBatch: suspend (Set<String>) -> Unit = {}
    ): Int = withContext(Dispatchers.IO) {
        // With no channels to match it returns 0 before any network call or prune.
        if (channels.isEmpty()) return@withContext 0
        // The builder chain binds tighter than ?:, so only the default xmltv.php URL gets
        // credentials and the day range. A given feedURL is used exactly as it is.
        val url = feedURL?.toHttpUrl() ?: (URLs.base(source.server) + "/xmltv.php").toHttpUrl()
            .newBuilder()
            .addQueryParameter("username", source.username)
            .addQueryParameter("password", source.password)
            .addQueryParameter("prev_days", "7")
            .addQueryParameter("next_days", "7")
            .build()
        val request = Request.Builder().url(url).build()
        val now = System.currentTimeMillis()
        val cutoff = now - 604_800_000L
        // Ignore les émissions commençant plus de 8 jours après maintenant
        val latestStart = now + 691_200_000L
        // Zone used for feed timestamps that carry no offset.
        val defaultZone = guideZone(timezone)
        val matcher = ChannelMatcher(channels)
        // Maps raw timestamp strings to parsed epoch milliseconds, shared by every date() call
        // during one refresh.
        val times = HashMap<String, Long>()
        val pending = ArrayList<CachedProgramme>(BATCH_SIZE)
        var saved = 0

        // Les dates XMLTV se répètent souvent : cache borné des valeurs déjà analysées
        fun date(value: String?): Long {
            value ?: return 0
            times[value]?.let { return it }
            val parsed = parseTime(value, defaultZone)
            // Once 20,000 distinct strings are stored, new values are still parsed but no longer
            // cached.
            if (times.size < 20000) times[value] = parsed
            return parsed
        }

        suspend fun flush() {
            if (pending.isEmpty()) return
            // Checks for cancellation before writing. Batches that were already committed stay in
            // the table.
            ensureActive()
            saveBatch(source.id, pending)
            saved += pending.size
            // A linked set removes duplicate channels and keeps first-seen order. A batch can mix
            // channels because it fills in feed order.
            val affected = pending.mapTo(linkedSetOf()) { it.channel }
            pending.clear()
            // Called after the buffer is cleared, with only the channels from the batch just
            // committed.
            onBatch(affected)
        }

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Guide : HTTP ${response.code}")
            val body = response.body ?: error("Guide vide")
            body.byteStream().xmlInput().use { input ->
                val xml = Xml.newPullParser().apply {
                    // Document type declarations are not processed.
                    setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false)
                    setInput(input, null)
                }
                xml.nextTag()
                // The root element must be tv. Only its direct children, at depth 2, are handled
                // below.
                if (xml.name != "tv" || xml.depth != 1) error("Guide XMLTV invalide")
                while (xml.next() != XmlPullParser.END_DOCUMENT) {
                    ensureActive()
                    // Elements that are skipped are not consumed; the loop just walks past their
                    // nested events, which sit deeper than 2.
                    if (xml.eventType != XmlPullParser.START_TAG || xml.depth != 2) continue
                    when (xml.name) {
                        "channel" -> {
                            val xmltvId = normalizedId(xml.getAttributeValue(null, "id"))
                            // Inside when, continue moves on to the next parser event of the while
                            // loop.
                            if (xmltvId.isEmpty()) continue
                            matcher.declareId(xmltvId)
                            xml.readChildren {
                                if (it == "display-name") matcher.addAlias(xmltvId, xml.readField(1024))
                            }
                        }
                        "programme" -> {
                            // Channels the matcher does not know give an empty set, and that
                            // programme's children are then passed over by the main loop.
                            val targets = matcher.targetChannels(xml.getAttributeValue(null, "channel"))
                            if (targets.isEmpty()) continue
                            val start = date(xml.getAttributeValue(null, "start"))
                            val end = date(xml.getAttributeValue(null, "stop"))
                            // Unparsable times come back as 0 and are rejected here. The same goes
                            // for zero or negative durations, shows that ended more than seven
                            // days ago, and shows starting at or after now plus eight days.
                            if (start <= 0 || end <= start || end <= cutoff || start >= latestStart) continue
                            var title = ""
                            var description = ""
                            xml.readChildren {
                                when (it) {
                                    "title" -> if (title.isBlank()) title = xml.readField(1024)
                                    "desc" -> if (description.isBlank()) description = xml.readField(8192)
                                }
                            }
                            if (title.isEmpty()) continue
                            val programme = Programme(title, description, start, end)
                            // A programme matched to three channels adds three rows. The flush
                            // happens the moment the buffer reaches exactly 400.
                            for (channel in targets) {
                                pending += CachedProgramme(channel.id, programme)
                                if (pending.size == BATCH_SIZE) flush()
                            }
                        }
                    }
                }
                // Writes the last partial batch, which is smaller than 400.
                flush()
            }
        }
        // Runs only after the whole feed was parsed without error.
        prune(source.id, cutoff)
        saved
    }

    /**
     * Each call writes all rows in one transaction through one compiled statement. Source is bound
     * once and keeps its binding across every executeInsert, while the other five slots are
     * rebound for each row.
     */
    private fun saveBatch(source: String, rows: List<CachedProgramme>, replaceExisting: Boolean = true) {
        val database = writableDatabase
        // The conflict applies to the (source, channel, start) primary key.
        val conflict = if (replaceExisting) "REPLACE" else "IGNORE"
        database.beginTransaction()
        try {
            database.compileStatement(
                "INSERT OR $conflict INTO programmes(source, channel, start, end, title, description)\n" +
                    "                    VALUES (?, ?, ?, ?, ?, ?)"
            ).use { statement ->
                statement.bindString(1, source)
                rows.forEach { item ->
                    statement.bindString(2, item.channel)
                    statement.bindLong(3, item.programme.start)
                    statement.bindLong(4, item.programme.end)
                    statement.bindString(5, item.programme.title)
                    statement.bindString(6, item.programme.description)
                    statement.executeInsert()
                }
            }
            database.setTransactionSuccessful()
        } finally {
            // Without setTransactionSuccessful, for example when an insert throws, ending the
            // transaction rolls back the whole batch.
            database.endTransaction()
        }
    }
    private fun prune(source: String, cutoff: Long) {
        writableDatabase.delete("programmes", "source = ? AND end <= ?", arrayOf(source, cutoff.toString()))
    }
    /**
     * Applies the same seven-day cutoff that refresh uses, without downloading anything.
     */
    internal fun pruneExpired(source: String) =
        prune(source, System.currentTimeMillis() - 604_800_000L)

    /**
     * One row to write: the programme plus the channel it is stored under.
     */
    private data class CachedProgramme(val channel: String, val programme: Programme)

    companion object {
        private const val BATCH_SIZE = 400
        // Shared by every GuideCache. The call timeout also covers reading the body, so a whole
        // download is capped at 120 s. Redirects that switch between http and https are not
        // followed.
        private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(false)
            .build()
        // Accepts exactly 14 digits, optionally followed by spaces and Z, UTC, GMT or an offset
        // such as +0530 or -05:00, in any letter case.
        private val timestamp = Regex(
            "^([0-9]{14})(?:\\s*(Z|UTC|GMT|[+-][0-9]{2}:?[0-9]{2}))?$",
            RegexOption.IGNORE_CASE
        )
        // STRICT resolving rejects impossible fields such as month 13 or hour 24. The parse then
        // throws, and parseTime returns 0.
        private val localTime = DateTimeFormatter.ofPattern("uuuuMMddHHmmss", Locale.ROOT)
            .withResolverStyle(ResolverStyle.STRICT)
        fun parseTime(value: String?, timezone: String = "UTC"): Long =
            parseTime(value, guideZone(timezone))
        // Returns 0 for null, a non-matching string or an invalid value. A string with no suffix
        // uses the given zone, while "+0530" becomes ZoneOffset.of("+0530").
        private fun parseTime(value: String?, timezone: ZoneId): Long {
            value ?: return 0
            val match = timestamp.matchEntire(value.trim()) ?: return 0
            return runCatching {
                LocalDateTime.parse(match.groupValues[1], localTime)
                    .atZone(when (val zone = match.groupValues[2].uppercase(Locale.ROOT)) {
                        "" -> timezone
                        "Z", "UTC", "GMT" -> ZoneOffset.UTC
                        else -> ZoneOffset.of(zone)
                    })
                    .toInstant().toEpochMilli()
            }.getOrDefault(0)
        }
    }
}

// XMLTV feeds are often served gzipped under a plain .xml name: the stream is unpacked when it
// starts with the gzip magic bytes.
private fun InputStream.xmlInput(): InputStream {
    val input = BufferedInputStream(this)
    // Marking before the peek lets reset rewind the stream, so the next reader sees the first
    // bytes again. If the first byte is not 0x1f, the second byte is never read.
    input.mark(2)
    val gzip = input.read() == 0x1f && input.read() == 0x8b
    input.reset()
    return if (gzip) GZIPInputStream(input) else input
}

// Calls block with the name of each child element of the current element and leaves the parser on
// its end tag; whatever block leaves unread in a child is skipped.
private inline fun XmlPullParser.readChildren(block: (String) -> Unit) {
    val parent = depth
    while (next() != XmlPullParser.END_DOCUMENT) {
        // Stops on the parent's own end tag, which is the state the caller's loop expects.
        if (eventType == XmlPullParser.END_TAG && depth == parent) return
        // Only direct children reach block. Deeper events, including parts a child leaves unread,
        // fall through the loop.
        if (eventType == XmlPullParser.START_TAG && depth == parent + 1) block(name)
    }
}

// The text of the current element, at most limit characters, trimmed; the parser ends on its end tag.
private fun XmlPullParser.readField(limit: Int): String {
    val start = depth
    val text = StringBuilder()
    while (next() != XmlPullParser.END_DOCUMENT) {
        // Text from nested elements is also collected. Appending stops once the limit is reached,
        // but a single chunk can go past it, so take cuts the result back to the limit.
        if (eventType == XmlPullParser.TEXT && text.length < limit) text.append(this.text)
        if (eventType == XmlPullParser.END_TAG && depth == start) break
    }
    return text.take(limit).trim().toString()
}

/** Guide ids compare without case or surrounding blanks; a missing id is empty. */
internal fun normalizedId(id: String?): String = id.orEmpty().trim().lowercase(Locale.ROOT)

/** The server's zone name, or UTC when it is blank or unknown. */
internal fun guideZone(timezone: String): ZoneId = runCatching { ZoneId.of(timezone.trim()) }.getOrDefault(ZoneOffset.UTC)
