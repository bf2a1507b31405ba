package ca.draroto.rcvr

import org.json.JSONObject

/** One broadcast of a channel; start and end are epoch milliseconds. */
data class Programme(val title: String, val description: String, val start: Long, val end: Long)

/** An extra XMLTV feed of a source. */
data class GuideFeed(val id: String, val name: String, val url: String) {
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("url", url)
}

/** A channel picked in the guide, with the programme of the chosen cell (null for the channel alone). */
data class GuideChoice(val channel: Media, val programme: Programme?)

/** What the guide's player is showing: the channel, whether it is catch-up, and the broadcast time reached. */
data class GuidePlayback(val channel: Media, val archive: Boolean, val point: Long?)

/**
 * The guide's look, set in Réglages › "Personnaliser le guide". density is added in dp to the row
 * height; a span of 0 keeps the layout's own number of half hours.
 */
data class GuideAppearance(
    val density: Int = 0,
    val detailsAboveGuide: Boolean = false,
    val span: Int = 0,
    val preview: Boolean = true,
    val currentLine: Boolean = true,
    val playbackLine: Boolean = true,
    val summary: Boolean = true,
    val logos: Boolean = true,
) {
    fun json(): JSONObject = JSONObject().put("density", density).put("detailsAboveGuide", detailsAboveGuide).put("span", span)
        .put("preview", preview).put("currentLine", currentLine).put("playbackLine", playbackLine).put("summary", summary).put("logos", logos)

    companion object {
        fun from(json: JSONObject) = GuideAppearance(
            json.optInt("density"), json.optBoolean("detailsAboveGuide"), json.optInt("span"), json.optBoolean("preview", true),
            json.optBoolean("currentLine", true), json.optBoolean("playbackLine", true), json.optBoolean("summary", true), json.optBoolean("logos", true),
        )
    }
}
