/*
 * Checks the rules the guide uses, without the UI. An XMLTV feed is gzipped and served from a
 * local HttpServer, refreshed through GuideCache and read back for each channel. Xtream listings
 * JSON goes through parseXtreamListings. canReplay and URLs.catchup are checked with times
 * relative to the current moment.
 */
package ca.draroto.rcvr

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Base64
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the guide rests on: XMLTV reading and channel matching, provider listings, catch-up. */
@RunWith(RobolectricTestRunner::class)
class GuideRulesTest {
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L
    /**
     * The local time is formatted at +01:00 and given the matching " +0100" suffix, so the text
     * names the same instant as millis in any device zone.
     */
    private fun xmltvTime(millis: Long) = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.ofEpochSecond(millis / 1000, 0, ZoneOffset.ofHours(1))) + " +0100"

    @Test
    fun xmltvIsMatchedByIdThenByAUniqueDisplayName() {
        // Expected starts use this aligned value, so the feed's programmes line up with what the
        // cache reports.
        val now = guideAlignment(System.currentTimeMillis())
        // The default stop is one hour after the start; passing "" writes an empty stop attribute.
        fun programme(channel: String, title: String, start: Long = now, stop: String = xmltvTime(now + hour)) =
            "<programme start=\"${xmltvTime(start)}\" stop=\"$stop\" channel=\"$channel\"><title>$title</title><desc>d</desc><rating><value>G</value></rating></programme>"
        val feed = """<?xml version="1.0"?><!DOCTYPE tv SYSTEM "xmltv.dtd"><tv>
            <channel id="NEWS.ca"><display-name>Nouvelles</display-name></channel>
            <channel id="loc"><display-name>Tele-Locale</display-name></channel>
            <channel id="dup1"><display-name>Doublon</display-name></channel>
            <channel id="twice1"><display-name>Unique</display-name></channel>
            <channel id="twice2"><display-name>Unique</display-name></channel>
            ${programme(" news.CA ", "Journal")}${programme("loc", "Météo")}${programme("dup1", "Rien")}${programme("twice1", "Ambigu")}
            ${programme("news.ca", "Sans fin", now + hour, "")}${programme("news.ca", "", now + 2 * hour)}</tv>"""
        // Served gzipped, as many providers do.
        val body = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(feed.toByteArray()) } }.toByteArray()
        // Port 0 lets the system pick any free port, read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.use { it.write(body) } }
        server.start()
        try {
            val channels = listOf(
                Media("1", "News", "c", "", guideId = "news.ca"), Media("2", "Télé Locale", "c", ""),
                Media("3", "Doublon", "c", ""), Media("4", "Doublon", "c", ""), Media("5", "Unique", "c", ""),
            )
            // The server address is unreachable, so the guide can only come from the feed URL
            // passed to refresh.
            val source = Source(name = "s", server = "http://127.0.0.1:1", username = "u", password = "p")
            val cache = GuideCache(RuntimeEnvironment.getApplication())
            val saved = runBlocking { cache.refresh(source, channels, "http://127.0.0.1:${server.address.port}/feed.xml") }
            val read = cache.read(source.id)
            // refresh returns 2, the same as the number of channels that receive programmes.
            assertEquals(2, saved)
            assertEquals(listOf(Programme("Journal", "d", now, now + hour)), read["1"])
            // Télé Locale has no guide id and is expected to match the display name Tele-Locale.
            assertEquals(listOf("Météo"), read["2"]?.map { it.title })
            // A name shared by two channels, or claimed by two feed ids, matches nothing.
            assertEquals(setOf("1", "2"), read.keys)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun providerListingsDecodeTextAndTimesAndDropBadEntries() {
        val zone = ZoneId.of("America/Toronto")
        // Titles are Base64-encoded, while one description below is raw text that must come
        // through as written.
        fun text(value: String) = Base64.getEncoder().encodeToString(value.toByteArray())
        val listings = JSONArray()
            .put(JSONObject().put("title", text("Deuxième")).put("description", "brut !").put("start", "2026-12-16 21:00:00").put("end", "2026-12-16T22:00:00"))
            .put(JSONObject().put("title", text("Premier")).put("description", JSONObject.NULL).put("start_timestamp", "1797000000").put("stop_timestamp", 1797003600000L))
            .put(JSONObject().put("title", text("Doublon")).put("start_timestamp", "1797000000").put("stop_timestamp", "1797001000"))
            .put(JSONObject().put("title", text("À l’envers")).put("start", "2026-12-16 23:00:00").put("end", "2026-12-16 22:00:00"))
            .put(JSONObject().put("title", "   ").put("start", "2026-12-17 01:00:00").put("end", "2026-12-17 02:00:00"))
            .put(JSONObject().put("title", text("Date impossible")).put("start", "2026-02-30 01:00:00").put("end", "2026-02-30 02:00:00"))
        val parsed = parseXtreamListings(listings, zone.id)
        // 21:00 on 2026-12-16 in Toronto, which is how Deuxième's space-separated start is read.
        val nine = LocalDateTime.of(2026, 12, 16, 21, 0).atZone(zone).toInstant().toEpochMilli()
        assertEquals(
            listOf(Programme("Premier", "", 1_797_000_000_000L, 1_797_003_600_000L), Programme("Deuxième", "brut !", nine, nine + hour)),
            parsed,
        )
        // An unknown zone falls back to UTC.
        assertEquals(LocalDateTime.of(2026, 12, 16, 21, 0).toInstant(ZoneOffset.UTC).toEpochMilli(), parseXtreamListings(listings, "Nulle/Part")[1].start)
    }

    @Test
    fun catchUpNeedsAPastStartWithinTheArchive() {
        val now = System.currentTimeMillis()
        // The server has a port, a path and a query, and the password contains a space.
        val source = Source(name = "s", server = "http://tv.example:8080/player_api.php?x=1", username = "u", password = "p w")
        // With archive 2, a start 47 hours back is allowed and one 49 hours back is not.
        val channel = Media("7", "C", "c", "", archive = 2)
        // The start is rounded down to a whole minute, so the formatted minute matches exactly.
        val start = (now - 3 * hour) / 60_000 * 60_000
        assertTrue(canReplay(channel, Programme("t", "", now - 47 * hour, now), now))
        assertFalse(canReplay(channel, Programme("t", "", now - 49 * hour, now), now))
        // A programme starting even 1 ms after now cannot be replayed.
        assertFalse(canReplay(channel, Programme("t", "", now + 1, now + hour), now))
        // An archive of 0 allows no replay.
        assertFalse(canReplay(channel.copy(archive = 0), Programme("t", "", now - hour, now), now))
        // The start is written in the server's zone; 61 seconds round up to 2 minutes.
        val paris = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").format(java.time.Instant.ofEpochMilli(start).atZone(ZoneId.of("Europe/Paris")))
        // Only the scheme, host and port are kept, the password is percent-encoded, and 2 is the
        // duration in minutes.
        assertEquals("http://tv.example:8080/timeshift/u/p%20w/2/$paris/7.ts", URLs.catchup(source, channel, Programme("t", "", start, start + 61_000), "Europe/Paris"))
        assertThrows(IllegalArgumentException::class.java) { URLs.catchup(source, channel, Programme("t", "", now - 49 * hour, now), "UTC") }
        assertThrows(IllegalArgumentException::class.java) { URLs.catchup(source, channel, Programme("t", "", now + hour, now + 2 * hour), "UTC") }
    }
}
