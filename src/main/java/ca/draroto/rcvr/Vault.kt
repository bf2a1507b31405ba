package ca.draroto.rcvr

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's saved data, in its private storage: the Xtream sources, the favourite channels (keys
 * "sourceId:channelId") and named secrets such as the cloud identity and pending uploads.
 */
class Vault(context: Context) {
    private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun save(sources: List<Source>) {
        if (!prefs.edit().putString("sources", JSONArray().also { array -> sources.forEach { array.put(it.json()) } }.toString()).commit()) {
            error("Enregistrement impossible")
        }
    }

    fun load(): List<Source> {
        val array = JSONArray(prefs.getString("sources", null) ?: "[]")
        return (0 until array.length()).map(array::getJSONObject).map {
            Source(it.getString("id"), it.getString("name"), it.getString("server"), it.getString("username"), it.getString("password"),
                Source.feeds(it.optJSONArray("feeds")), it.optBoolean("useProviderGuide", true), if (it.isNull("expiresAt")) null else it.getString("expiresAt"))
        }
    }

    fun favorites(): Set<String> = prefs.getStringSet("favorites", null).orEmpty().toSet()

    fun favorites(keys: Set<String>) = prefs.edit().putStringSet("favorites", keys).apply()

    fun secret(key: String): String? = prefs.getString("secret.$key", null)

    fun secret(key: String, value: String?) = prefs.edit().apply { if (value == null) remove("secret.$key") else putString("secret.$key", value) }.apply()

    /** Forgets the cloud identity, its baseline and every upload still pending; sources and favourites stay. */
    fun clearCloudAccount() = prefs.edit().apply {
        prefs.all.keys.filter { key -> listOf("secret.cloud.", "secret.favorites.pending.", "secret.lists.pending.").any(key::startsWith) }.forEach(::remove)
    }.apply()

    /** The guide's appearance and the player's settings, kept across restarts. */
    var appearance: GuideAppearance
        get() = prefs.getString("appearance", null)?.let { GuideAppearance.from(JSONObject(it)) } ?: GuideAppearance()
        set(value) = prefs.edit().putString("appearance", value.json().toString()).apply()
}
