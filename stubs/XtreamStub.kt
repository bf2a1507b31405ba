// Stand-in for the user's Xtream-Codes provider, which cannot be had here: a small HTTP server on
// 127.0.0.1 serving player_api.php, xmltv.php, an extra XMLTV feed and the stream addresses that
// Xtream.kt, GuideCache.kt, URLs.kt and DownloadService.kt call, from the data it is given
// (stubs/xtream-demo.json or a test's). Programme times are placed around the current time.
package ca.draroto.rcvr.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class XtreamStub(private val data: JSONObject, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val zone = ZoneId.of(data.optString("timezone", "UTC"))
    // Programme offsets in the data count from the half hour this server started in.
    private val origin = System.currentTimeMillis() / 1_800_000L * 1_800_000L

    /** Every path (with its query) asked for, in order. */
    val requests = CopyOnWriteArrayList<String>()
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                requests += exchange.requestURI.toString()
                try {
                    handle(exchange)
                } catch (e: Exception) {
                    reply(exchange, 500, "text/plain", e.toString().toByteArray())
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path == listOf("player_api.php") -> playerApi(exchange, query)
            path == listOf("xmltv.php") -> {
                account(query["username"], query["password"]) ?: return reply(exchange, 401, "text/plain", "refusé".toByteArray())
                val channels = live().filter { it.optString("epg_channel_id").isNotBlank() }
                    .map { Triple(it.getString("epg_channel_id"), it.getString("name"), it.optJSONArray("programmes")) }
                reply(exchange, 200, "application/xml", xmltv(channels).toByteArray())
            }
            path.size == 2 && path[0] == "feeds" -> {
                val feed = data.optJSONObject("feeds")?.optJSONArray(path[1].removeSuffix(".xml"))
                    ?: return reply(exchange, 404, "text/plain", "inconnu".toByteArray())
                val channels = objects(feed).map { Triple(it.getString("id"), it.getString("display"), it.optJSONArray("programmes")) }
                reply(exchange, 200, "application/xml", xmltv(channels).toByteArray())
            }
            path.size >= 4 && path[0] in setOf("live", "movie", "series", "timeshift") -> stream(exchange, path)
            else -> reply(exchange, 404, "text/plain", "inconnu".toByteArray())
        }
    }

    private fun playerApi(exchange: HttpExchange, query: Map<String, String>) {
        val account = account(query["username"], query["password"])
        val action = query["action"]
        if (account == null) {
            // Without an action the provider answers the login with auth 0; any other call is refused.
            return if (action == null) json(exchange, JSONObject().put("user_info", JSONObject().put("auth", 0)))
            else reply(exchange, 401, "text/plain", "identifiants refusés".toByteArray())
        }
        when (action) {
            null -> json(exchange, JSONObject()
                .put("user_info", JSONObject().put("username", account.getString("username")).put("auth", 1)
                    .put("status", account.optString("status", "Active")).put("exp_date", account.opt("exp_date") ?: JSONObject.NULL)
                    .put("active_cons", account.opt("active_cons") ?: JSONObject.NULL).put("max_connections", account.opt("max_connections") ?: JSONObject.NULL))
                .put("server_info", JSONObject().put("timezone", zone.id).put("timestamp_now", System.currentTimeMillis() / 1000)))
            "get_live_categories" -> json(exchange, data.optJSONArray("live_categories") ?: JSONArray())
            "get_vod_categories" -> json(exchange, data.optJSONArray("vod_categories") ?: JSONArray())
            "get_series_categories" -> json(exchange, data.optJSONArray("series_categories") ?: JSONArray())
            "get_live_streams" -> json(exchange, JSONArray(live().map { item ->
                JSONObject().put("stream_id", item.get("stream_id")).put("num", item.opt("num")).put("name", item.getString("name"))
                    .put("category_id", item.optString("category_id")).put("epg_channel_id", item.optString("epg_channel_id"))
                    .put("stream_icon", item.optString("stream_icon")).put("stream_type", item.optString("stream_type", "live"))
                    .put("tv_archive", item.optInt("tv_archive")).put("tv_archive_duration", item.optInt("tv_archive_duration"))
            }))
            "get_vod_streams" -> json(exchange, JSONArray(objects(data.optJSONArray("vod")).map { item ->
                JSONObject().put("stream_id", item.get("stream_id")).put("name", item.getString("name")).put("category_id", item.optString("category_id"))
                    .put("stream_icon", item.optString("stream_icon")).put("container_extension", item.optString("container_extension", "mp4"))
                    .put("plot", item.optString("plot")).put("year", item.optString("year")).put("stream_type", "movie")
            }))
            "get_series" -> json(exchange, JSONArray(objects(data.optJSONArray("series")).map { item ->
                JSONObject().put("series_id", item.get("series_id")).put("name", item.getString("name")).put("category_id", item.optString("category_id"))
                    .put("cover", item.optString("cover")).put("plot", item.optString("plot")).put("year", item.optString("year"))
            }))
            "get_vod_info" -> {
                val film = objects(data.optJSONArray("vod")).firstOrNull { it.optString("stream_id") == query["vod_id"] }
                    ?: return reply(exchange, 404, "text/plain", "inconnu".toByteArray())
                json(exchange, JSONObject().put("info", JSONObject().put("plot", film.optString("plot")).put("releasedate", film.optString("releasedate")))
                    .put("movie_data", JSONObject().put("stream_id", film.get("stream_id")).put("container_extension", film.optString("container_extension", "mp4"))))
            }
            "get_series_info" -> {
                val series = objects(data.optJSONArray("series")).firstOrNull { it.optString("series_id") == query["series_id"] }
                    ?: return reply(exchange, 404, "text/plain", "inconnu".toByteArray())
                json(exchange, JSONObject().put("info", JSONObject().put("name", series.getString("name"))).put("episodes", series.optJSONObject("seasons") ?: JSONObject()))
            }
            "get_short_epg", "get_simple_data_table" -> {
                val channel = live().firstOrNull { it.optString("stream_id") == query["stream_id"] }
                    ?: return reply(exchange, 404, "text/plain", "inconnu".toByteArray())
                val now = System.currentTimeMillis()
                var listings = programmes(channel.optJSONArray("programmes")) + programmes(channel.optJSONArray("epg"))
                // The short EPG lists what is on now and next, up to limit entries.
                if (action == "get_short_epg") listings = listings.filter { it.third > now }.take(query["limit"]?.toIntOrNull() ?: 4)
                val local = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone)
                json(exchange, JSONObject().put("epg_listings", JSONArray(listings.map { (programme, start, end) ->
                    JSONObject().put("title", base64(programme.getString("title"))).put("description", base64(programme.optString("description")))
                        .put("start", local.format(Instant.ofEpochMilli(start))).put("end", local.format(Instant.ofEpochMilli(end)))
                        .put("start_timestamp", start / 1000).put("stop_timestamp", end / 1000)
                })))
            }
            else -> reply(exchange, 404, "text/plain", "action inconnue".toByteArray())
        }
    }

    // /live/u/p/ID.ts, /movie/u/p/ID.ext, /series/u/p/ID.ext, /timeshift/u/p/DURATION/START/ID.ts
    private fun stream(exchange: HttpExchange, path: List<String>) {
        account(path[1], path[2]) ?: return reply(exchange, 401, "text/plain", "identifiants refusés".toByteArray())
        val file = path.last()
        val id = file.substringBeforeLast('.')
        val known = when (path[0]) {
            "live" -> path.size == 4 && live().any { it.optString("stream_id") == id }
            "timeshift" -> path.size == 6 && live().any { it.optString("stream_id") == id && it.optInt("tv_archive") == 1 }
            "movie" -> path.size == 4 && objects(data.optJSONArray("vod")).any { it.optString("stream_id") == id }
            else -> path.size == 4 && objects(data.optJSONArray("series")).any { series ->
                series.optJSONObject("seasons")?.let { seasons -> seasons.keys().asSequence().any { objects(seasons.getJSONArray(it)).any { it.optString("id") == id } } } == true
            }
        }
        if (!known) return reply(exchange, 404, "text/plain", "flux inconnu".toByteArray())
        val broken = live().any { it.optString("stream_id") == id && it.optBoolean("broken") }
        when {
            // A broken channel sends bytes no player can open, and has no HLS variant.
            broken && file.endsWith(".m3u8") -> reply(exchange, 404, "text/plain", "flux inconnu".toByteArray())
            broken -> reply(exchange, 200, "video/mp2t", ByteArray(4096) { (it * 7).toByte() })
            file.endsWith(".m3u8") -> reply(exchange, 200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n${file.removeSuffix(".m3u8")}.ts\n#EXT-X-ENDLIST\n".toByteArray())
            else -> {
                val bytes = transportStream(data.optInt("stream_seconds", 10), id.hashCode())
                // A film marked slow trickles in, 16 KB every 200 ms, so that a download can be followed.
                if (objects(data.optJSONArray("vod")).none { it.optString("stream_id") == id && it.optBoolean("slow") }) {
                    return reply(exchange, 200, if (file.endsWith(".ts")) "video/mp2t" else "video/mp4", bytes)
                }
                exchange.responseHeaders.add("Content-Type", "video/mp4")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                bytes.toList().chunked(16_384).forEach { exchange.responseBody.write(it.toByteArray()); exchange.responseBody.flush(); Thread.sleep(200) }
            }
        }
    }

    // Every stream is a short MPEG transport stream: a PAT, a PMT and one MPEG audio frame (silence
    // of 26 ms) per PES packet, so that a player can open it, whatever the address's extension.
    private fun transportStream(seconds: Int, seed: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val counters = IntArray(0x2000)
        // Splits data into 188-byte packets; the first may carry a clock reference (PCR), which
        // gives the stream its duration.
        fun packets(pid: Int, data: ByteArray, pcr: Long? = null) {
            var offset = 0
            while (offset < data.size) {
                val field = if (offset == 0 && pcr != null) byteArrayOf(0x10, (pcr shr 25).toByte(), (pcr shr 17).toByte(), (pcr shr 9).toByte(),
                    (pcr shr 1).toByte(), (((pcr and 1L) shl 7) or 0x7eL).toByte(), 0x00) else ByteArray(0)
                val size = minOf(if (field.isEmpty()) 184 else 183 - field.size, data.size - offset)
                out.write(0x47); out.write((if (offset == 0) 0x40 else 0) or (pid shr 8)); out.write(pid and 0xff)
                val counter = counters[pid]++ and 0x0f
                if (field.isEmpty() && size == 184) out.write(0x10 or counter) else {
                    // An adaptation field holds the clock and fills the packet to 188 bytes.
                    out.write(0x30 or counter); out.write(183 - size)
                    if (183 - size > 0) {
                        val flags = field.takeIf { it.isNotEmpty() } ?: byteArrayOf(0x00)
                        out.write(flags); repeat(183 - size - flags.size) { out.write(0xff) }
                    }
                }
                out.write(data, offset, size)
                offset += size
            }
        }
        fun section(tableId: Int, body: ByteArray): ByteArray {
            val length = 5 + body.size + 4
            val head = byteArrayOf(tableId.toByte(), (0xb0 or (length shr 8)).toByte(), length.toByte(), 0x00, 0x01, 0xc1.toByte(), 0x00, 0x00) + body
            var crc = -1
            for (byte in head) {
                crc = crc xor ((byte.toInt() and 0xff) shl 24)
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04c11db7 else crc shl 1 }
            }
            return byteArrayOf(0x00) + head + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
        }
        packets(0x0000, section(0x00, byteArrayOf(0x00, 0x01, 0xf0.toByte(), 0x00)))
        packets(0x1000, section(0x02, byteArrayOf(0xe1.toByte(), 0x00, 0xf0.toByte(), 0x00, 0x03, 0xe1.toByte(), 0x00, 0xf0.toByte(), 0x00)))
        // MPEG-1 layer III, 128 kb/s, 44.1 kHz: 417-byte frames of 1152 samples.
        val frame = byteArrayOf(0xff.toByte(), 0xfb.toByte(), 0x90.toByte(), 0x64) + ByteArray(413) { if (it == 0) seed.toByte() else 0 }
        repeat(seconds * 44_100 / 1152) { index ->
            val pts = 90_000L + index * 2_351L
            val header = byteArrayOf(0x00, 0x00, 0x01, 0xc0.toByte(), ((frame.size + 8) shr 8).toByte(), (frame.size + 8).toByte(), 0x80.toByte(), 0x80.toByte(), 0x05,
                (0x21 or ((pts shr 29) and 0x0e).toInt()).toByte(), (pts shr 22).toByte(), (((pts shr 14) and 0xfe) or 1).toByte(), (pts shr 7).toByte(), (((pts shl 1) and 0xfe) or 1).toByte())
            packets(0x0100, header + frame, pts)
        }
        return out.toByteArray()
    }

    private fun xmltv(channels: List<Triple<String, String, JSONArray?>>): String = buildString {
        val format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub\">\n")
        channels.forEach { (id, name, _) -> append("  <channel id=\"${escape(id)}\"><display-name>${escape(name)}</display-name></channel>\n") }
        channels.forEach { (id, _, list) ->
            programmes(list).forEach { (programme, start, end) ->
                append("  <programme start=\"${format.format(Instant.ofEpochMilli(start))}\" stop=\"${format.format(Instant.ofEpochMilli(end))}\" channel=\"${escape(id)}\">")
                append("<title>${escape(programme.getString("title"))}</title><desc>${escape(programme.optString("description"))}</desc></programme>\n")
            }
        }
        append("</tv>\n")
    }

    private fun programmes(list: JSONArray?) = objects(list).map {
        val start = origin + it.getLong("from") * 60_000L
        Triple(it, start, start + it.getLong("minutes") * 60_000L)
    }

    private fun account(username: String?, password: String?) =
        objects(data.optJSONArray("accounts")).firstOrNull { it.getString("username") == username && it.getString("password") == password }

    private fun live() = objects(data.optJSONArray("live"))
    private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }
    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun json(exchange: HttpExchange, value: Any) = reply(exchange, 200, "application/json", value.toString().toByteArray())

    private fun reply(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
