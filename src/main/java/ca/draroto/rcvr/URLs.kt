/*
 * Builds Xtream endpoint URLs from a Source's server address and credentials. base normalises the
 * address, and api, stream and catchup all build on its result, adding credentials and identifiers
 * as encoded path segments or query parameters.
 */
package ca.draroto.rcvr

import okhttp3.HttpUrl.Companion.toHttpUrl
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Construction des URL Xtream.
object URLs {
    fun base(raw: String): String {
        val url = raw.trim().toHttpUrl()
        require(url.scheme == "http" || url.scheme == "https")
        require(url.username.isEmpty() && url.password.isEmpty())
        val cleaned = url.newBuilder().query(null).fragment(null)
        if (url.pathSegments.last() in listOf("player_api.php", "xmltv.php", "get.php")) {
            cleaned.removePathSegment(url.pathSegments.lastIndex)
        }
        return cleaned.build().toString().trimEnd('/')
    }

    fun api(s: Source, action: String? = null, extra: Map<String, String> = emptyMap()): String {
        val b = "${base(s.server)}/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", s.username)
            .addQueryParameter("password", s.password)
        action?.let { b.addQueryParameter("action", it) }
        // Extra parameters are appended after action, and the builder encodes each one.
        extra.forEach { b.addQueryParameter(it.key, it.value) }
        return b.build().toString()
    }

    fun stream(s: Source, type: String, m: Media): String =
        "${base(s.server)}/".toHttpUrl().newBuilder()
            .addPathSegment(type).addPathSegment(s.username).addPathSegment(s.password)
            .addPathSegment("${m.id}.${if (type == "live") "ts" else m.extension}")
            .build().toString()

    fun catchup(s: Source, m: Media, p: Programme, timezone: String): String {
        require(m.archive > 0 && p.start < System.currentTimeMillis() &&
                p.start >= System.currentTimeMillis() - m.archive * GUIDE_DAY) { "Rattrapage indisponible" }
        val format = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        // The start time is written in the given timezone, and an unknown id makes TimeZone fall
        // back to GMT.
        format.timeZone = TimeZone.getTimeZone(timezone)
        val start = format.format(Date(p.start))
        // Rounds the length up to whole minutes, with a minimum of one: a 90-second programme
        // gives (90000 + 59999) / 60000 = 2.
        val duration = ((p.end - p.start + 59_999L) / 60_000L).coerceAtLeast(1L)
        return "${base(s.server)}/".toHttpUrl().newBuilder()
            .addPathSegment("timeshift").addPathSegment(s.username).addPathSegment(s.password)
            .addPathSegment(duration.toString()).addPathSegment(start).addPathSegment("${m.id}.ts")
            .build().toString()
    }
}
