/*
 * Stores a provider's login, guide feeds and expiry, and serializes them to org.json; the
 * companion parses a feed array back into GuideFeed objects.
 */
package ca.draroto.rcvr

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class Source(val id: String = UUID.randomUUID().toString(), val name: String, val server: String, val username: String, val password: String, val feeds: List<GuideFeed> = emptyList(), val useProviderGuide: Boolean = true, val expiresAt: String? = null) {
    /**
     * A null expiresAt is written as JSONObject.NULL, so the key is always present.
     */
    fun json() = JSONObject().put("id", id).put("name", name).put("server", server).put("username", username).put("password", password).put("feeds", JSONArray().also { json -> feeds.forEach { json.put(it.json()) } }).put("useProviderGuide", useProviderGuide).put("expiresAt", expiresAt ?: JSONObject.NULL)
    /**
     * A null array gives an empty list; a feed missing id, name or url makes getString throw.
     */
    companion object { fun feeds(array: JSONArray?) = if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it).let { feed -> GuideFeed(feed.getString("id"), feed.getString("name"), feed.getString("url")) } } }
}
