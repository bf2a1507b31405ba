/*
 * Turns an Xtream programme listing array into a guide sorted by start time. Each entry's start
 * and stop come from the first usable of several field names. Title and description are
 * base64-decoded when the result is valid text. Entries that cannot be timed or that lack a title
 * are dropped, and wall-clock times are read in the account's timezone.
 */
package ca.draroto.rcvr

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatterBuilder
import java.time.format.ResolverStyle
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * STRICT resolution rejects impossible dates such as 31 April, and it needs the uuuu year field
 * rather than yyyy.
 */
private val providerDateFormat = DateTimeFormatterBuilder()
    .appendPattern("uuuu-MM-dd HH:mm:ss")
    .toFormatter(Locale.ROOT)
    .withResolverStyle(ResolverStyle.STRICT)

fun parseXtreamListings(listings: JSONArray, timezone: String): List<Programme> {
    // An unknown or malformed zone ID falls back to UTC instead of failing the whole listing.
    val zone = runCatching { ZoneId.of(timezone) }.getOrDefault(ZoneId.of("UTC"))
    return (0 until listings.length()).mapNotNull { index ->
        val value = listings.optJSONObject(index) ?: return@mapNotNull null
        val start = value.time(zone, "start_timestamp", "start") ?: return@mapNotNull null
        val stop = value.time(zone, "stop_timestamp", "end_timestamp", "end", "stop")
            ?: return@mapNotNull null
        val title = if (value.isNull("title")) "" else decodeGuideText(value.optString("title")).trim()
        if (stop <= start || title.isBlank()) return@mapNotNull null
        Programme(
            title,
            if (value.isNull("description")) "" else decodeGuideText(value.optString("description")).trim(),
            start,
            stop,
        )
    }
        .distinctBy { it.start }
        .sortedBy { it.start }
}

private fun JSONObject.time(zone: ZoneId, vararg fields: String): Long? {
    for (field in fields) {
        if (isNull(field)) continue
        val raw = optString(field).trim()
        // Numbers above ten billion are taken as milliseconds and smaller positive ones as
        // seconds, so 1700000000 becomes 1700000000000.
        raw.toLongOrNull()?.takeIf { it > 0 }?.let { value ->
            return if (value > 10_000_000_000L) value else value * 1_000
        }
        runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()?.let { return it }
        runCatching {
            LocalDateTime.parse(raw.replace('T', ' '), providerDateFormat)
                .atZone(zone)
                .toInstant()
                .toEpochMilli()
        }.getOrNull()?.let { return it }
    }
    return null
}

// Guide text is normally base64-encoded UTF-8. Use the decoded text only when it
// decodes strictly, is not blank and holds no control characters other than
// line breaks and tabs; otherwise keep the raw text.
private fun decodeGuideText(raw: String): String {
    val utf8Decoded = runCatching {
        val strict = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        // Input that is not valid base64 throws here, which leaves utf8Decoded null so the raw
        // text is returned.
        val bytes = Base64.getDecoder().decode(raw)
        strict.decode(ByteBuffer.wrap(bytes)).toString()
    }.getOrNull()
    if (!utf8Decoded.isNullOrBlank() && utf8Decoded.none { it.isISOControl() && it !in "\n\r\t" }) {
        return utf8Decoded
    }
    return raw
}
