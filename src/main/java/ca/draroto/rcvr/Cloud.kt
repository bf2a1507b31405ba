/*
 * Keeps the app's provider library, favorites and channel lists in step with a remote HTTP API,
 * and posts playback activity to it. Every call goes through request, which adds the bearer token
 * from the "cloud.identity" secret that activate or recover store in the Vault. sync does a
 * three-way merge against fingerprints kept under "cloud.baseline", then writes the library back
 * with the server's revision. favorites and lists hold unsent edits in per-source pending secrets
 * until the server accepts them. Three mutexes serialize library, favorites and list work, and
 * deleteAccount takes all three in that same order.
 */
package ca.draroto.rcvr

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class Cloud(private val context: Context, internal val vault: Vault) {
    private val syncLock = kotlinx.coroutines.sync.Mutex()
    private val favoritesLock = kotlinx.coroutines.sync.Mutex()
    private val listsLock = kotlinx.coroutines.sync.Mutex()
    /**
     * Redirects are not followed, so a 3xx reply is not successful and request turns it into an
     * error.
     */
    internal val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false).build()

    /**
     * Sync counts as on only when an identity secret exists, whatever its contents.
     */
    val enabled get() = vault.secret("cloud.identity") != null
    /**
     * Gives an empty string when there is no identity or it has no "recovery" field.
     */
    val recovery get() = vault.secret("cloud.identity")?.let(::JSONObject)?.optString("recovery").orEmpty()

    /**
     * An explicit identity overrides the stored one, which lets recover make calls before saving
     * its new identity. The path is added to the base URL from the "rcvr.cloud" system property.
     * Only methods other than GET and DELETE send a body, with "{}" when data is null. A 409
     * becomes the "account changed on another device" error, and an empty or blank reply is read
     * as "{}".
     */
    private suspend fun request(path: String, method: String = "GET", data: JSONObject? = null, identity: JSONObject? = null) = withContext(Dispatchers.IO) {
        val current = identity ?: vault.secret("cloud.identity")?.let(::JSONObject)
        val request = Request.Builder().url(System.getProperty("rcvr.cloud", "https://sync.example/RCVR/api/v1/") + path)
        current?.let { request.header("Authorization", "Bearer ${it.getString("token")}") }
        request.method(method, if (method != "GET" && method != "DELETE") (data ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()) else null)
        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException(if (response.code == 409) "Le compte a changé sur un autre appareil. Synchronisez avant de réessayer." else "Synchronisation : HTTP ${response.code}")
            response.body?.string()?.takeIf(String::isNotBlank) ?: "{}"
        }.let(::JSONObject)
    }

    /**
     * Does nothing once enabled. Registers under a fresh random device id and clears the baseline,
     * so the first sync sees every source as having no base. It then queues each source's existing
     * local favorites as pending: keys "id:channel" become {"channel": true} under the lowercased
     * source id.
     */
    suspend fun activate(): Unit = syncLock.withLock {
        if (enabled) return
        val mode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val platform = if (mode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) "Android TV" else "Android"
        val response = request("register", "POST", JSONObject().put("device", UUID.randomUUID().toString()).put("platform", platform))
        vault.secret("cloud.baseline", null)
        vault.secret("cloud.identity", response.toString())
        vault.load().forEach { source ->
            val prefix = "${source.id}:"
            val keys = vault.favorites().filter { it.startsWith(prefix) }
            if (keys.isNotEmpty()) vault.secret("favorites.pending.${source.id.lowercase()}", JSONObject().also { pending ->
                keys.forEach { pending.put(it.removePrefix(prefix), true) }
            }.toString())
        }
    }

    /**
     * Does not check enabled. The library is fetched with the new identity before anything is
     * stored, so a failure leaves the old identity, sources and baseline unchanged.
     */
    suspend fun recover(key: String) = syncLock.withLock {
        val mode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val platform = if (mode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) "Android TV" else "Android"
        val identity = request("recover", "POST", JSONObject().put("device", UUID.randomUUID().toString()).put("platform", platform).put("recovery", key.trim()))
        val vaultResponse = request("vault", identity = identity)
        val sources = decode(vaultResponse.getJSONObject("library"))
        vault.secret("cloud.identity", identity.toString())
        vault.save(sources)
        rememberBaseline(sources)
        sources
    }

    suspend fun sync(local: List<Source>) = syncLock.withLock {
        if (!enabled) throw IllegalStateException("Synchronisation non activée")
        val response = request("vault")
        val library = response.getJSONObject("library"); val providers = library.getJSONArray("providers")
        val baseline = JSONObject(vault.secret("cloud.baseline") ?: "{}")
        val localSources = local.associateBy { it.id.lowercase() }
        val remoteSources = decode(library).associateBy { it.id.lowercase() }
        // Three-way merge: the side whose fingerprint still matches the last synced baseline yields to the other
        val sources = (localSources.keys + remoteSources.keys + baseline.keys().asSequence()).mapNotNull { key ->
            val localSource = localSources[key]; val remoteSource = remoteSources[key]
            // Fingerprints omit expiresAt, so a change in expiry alone never counts as an edit.
            val base = baseline.optString(key).takeIf { it.isNotEmpty() }; val localFingerprint = localSource?.let(::fingerprint); val remoteFingerprint = remoteSource?.let(::fingerprint)
            // With no base, the side that exists wins, and a differing pair is a conflict. If
            // local still matches base, remote wins, and a null remote means deletion. If remote
            // matches base, or both are equal, local wins, and two nulls drop the source. Example:
            // base X, local Y, remote X keeps Y; base X, local deleted, remote X drops it.
            when { base == null -> {
                if (localSource != null && remoteSource != null && localFingerprint != remoteFingerprint) throw IllegalStateException("Conflit de serveur entre les appareils.")
                localSource ?: remoteSource
            }; localFingerprint == base -> remoteSource; remoteFingerprint == base || localFingerprint == remoteFingerprint -> localSource; else -> throw IllegalStateException("Ce serveur a changé sur plusieurs appareils. Aucune donnée n’a été remplacée.") }
        }
        // Reuses the server's existing provider object when the id matches case-insensitively, so
        // fields this code does not write survive. A new entry starts with useProviderGuide true.
        val merged = JSONArray().also { array ->
            sources.forEach { source ->
                val item = (0 until providers.length()).map(providers::getJSONObject).firstOrNull { it.getString("id").equals(source.id, true) } ?: JSONObject().put("id", source.id).put("feeds", JSONArray()).put("useProviderGuide", true)
                val feeds = JSONArray().also { values -> source.feeds.forEach { values.put(it.json()) } }
                item.put("feeds", feeds).put("useProviderGuide", source.useProviderGuide)
                // Expiry comes from the local copy when one exists, even when the remote version
                // won the merge.
                val expiry = localSources[source.id.lowercase()] ?: source
                item.put("expiresAt", expiry.expiresAt ?: JSONObject.NULL)
                item.put("name", source.name).put("account", JSONObject().put("server", source.server).put("username", source.username).put("password", source.password))
                array.put(item)
            }
        }
        library.put("providers", merged)
        // If the active provider is gone, the first merged source becomes active, or JSON null
        // when none remain.
        if (sources.none { it.id.equals(library.optString("activeID"), true) }) library.put("activeID", sources.firstOrNull()?.id ?: JSONObject.NULL)
        // Sending back the revision read above lets the server reject a write made after another
        // device changed the library. That rejection comes back as a 409 and is thrown.
        request("vault", "PUT", JSONObject().put("library", library).put("revision", response.getInt("revision")))
        // Decoding the written library makes the saved list and baseline match exactly what was
        // sent.
        val result = decode(library)
        vault.save(result)
        rememberBaseline(result)
        result
    }

    /**
     * Drops providers whose id matches case-insensitively and moves activeID to the first
     * remaining one or null. The local vault and baseline are left as they are, and the PUT's
     * reply is returned.
     */
    suspend fun removeSource(id: String) = syncLock.withLock {
        if (!enabled) throw IllegalStateException("Synchronisation non activée")
        val response = request("vault")
        val library = response.getJSONObject("library")
        val providers = library.getJSONArray("providers"); val next = JSONArray()
        for (index in 0 until providers.length()) providers.getJSONObject(index).takeIf { !it.getString("id").equals(id, true) }?.let(next::put)
        library.put("providers", next)
        if (library.optString("activeID").equals(id, true)) library.put("activeID", if (next.length() > 0) next.getJSONObject(0).getString("id") else JSONObject.NULL)
        request("vault", "PUT", JSONObject().put("library", library).put("revision", response.getInt("revision")))
    }

    /**
     * Changes are merged into the source's pending map before anything is sent, so a failed
     * request leaves them queued for the next call.
     */
    suspend fun favorites(source: String, changes: Map<String, Boolean> = emptyMap()) = favoritesLock.withLock {
        if (!enabled) throw IllegalStateException("Synchronisation non activée")
        val key = "favorites.pending.${source.lowercase()}"
        if (changes.isNotEmpty()) vault.secret(key, JSONObject(vault.secret(key) ?: "{}").also { values -> changes.forEach { (id, favorite) -> values.put(id, favorite) } }.toString())
        val pending = JSONObject(vault.secret(key) ?: "{}")
        val identifiers = pending.keys().asSequence().toList()
        var response: JSONObject? = null
        // Pending entries go in PUTs of at most 256; the last reply is kept, and with nothing
        // pending a GET is made instead.
        identifiers.chunked(256).forEach { chunk ->
            response = request("favorites/$source", "PUT", JSONObject().put("changes", JSONObject().also { values -> chunk.forEach { values.put(it, pending.getBoolean(it)) } }))
        }
        val value = response ?: request("favorites/$source")
        val remaining = JSONObject(vault.secret(key) ?: "{}")
        // Removes only entries still holding the value that was sent, so a value that changed
        // since then stays queued.
        identifiers.forEach { if (remaining.has(it) && remaining.getBoolean(it) == pending.getBoolean(it)) remaining.remove(it) }
        vault.secret(key, remaining.takeIf { it.length() != 0 }?.toString())
        val localValues = value.getJSONArray("channels"); val values = (0 until localValues.length()).map(localValues::getString).toMutableSet()
        // Overlays entries still pending on the server's set. Example: server [c, d] with pending
        // {d: false} gives {c}.
        remaining.keys().forEach { if (remaining.getBoolean(it)) values += it else values -= it }
        values
    }

    /**
     * A non-null ordered list replaces any pending list as a whole. The title "Favoris" is sent as
     * a favorites entry and every other title as a named category.
     */
    suspend fun lists(source: String, ordered: List<String>? = null) = listsLock.withLock {
        if (!enabled) throw IllegalStateException("Synchronisation non activée")
        val key = "lists.pending.${source.lowercase()}"
        ordered?.let { vault.secret(key, JSONArray(it).toString()) }
        val pendingText = vault.secret(key)
        val pending = pendingText?.let(::JSONArray)?.let { array -> (0 until array.length()).map(array::getString) }
        val response = pending?.let { titles ->
            val values = JSONArray().also { array -> titles.forEach { array.put(if (it == "Favoris") JSONObject().put("type", "favorites") else JSONObject().put("type", "category").put("name", it)) } }
            request("channel-lists/$source", "PUT", JSONObject().put("lists", values))
        } ?: request("channel-lists/$source")
        // Clears the pending list only if nobody replaced it during the request.
        if (pendingText != null && vault.secret(key) == pendingText) vault.secret(key, null)
        // A list still pending wins over the server's. Otherwise server entries are mapped back to
        // titles, and the result is null when the reply has no "lists".
        vault.secret(key)?.let(::JSONArray)?.let { array -> (0 until array.length()).map(array::getString) } ?: response.optJSONArray("lists")?.let { array -> (0 until array.length()).map { array.getJSONObject(it).let { item -> if (item.optString("type") == "favorites") "Favoris" else item.getString("name") } } }
    }

    /**
     * Silently does nothing when sync is off, and takes no lock. Connection counts are sent only
     * when usage is given, with missing numbers as JSON null.
     */
    suspend fun activity(source: String?, state: String, channel: String = "", programme: String = "", usage: Account? = null) {
        if (!enabled) return
        val value = JSONObject().put("provider", source ?: JSONObject.NULL).put("state", state).put("channel", channel).put("programme", programme)
        usage?.let { value.put("connections", JSONObject().put("active", it.active ?: JSONObject.NULL).put("maximum", it.maximum ?: JSONObject.NULL)) }
        request("activity", "POST", value)
    }

    /**
     * Locks are taken in the same order used elsewhere.
     */
    suspend fun deleteAccount() = syncLock.withLock { favoritesLock.withLock { listsLock.withLock {
        if (!enabled) throw IllegalStateException("Synchronisation non activée")
        // Once started, the server call and the local clear are not cancelled. If the DELETE
        // throws, the local account is kept.
        withContext(NonCancellable) {
            request("account", "DELETE")
            vault.clearCloudAccount()
        }
    } } }

    // SHA-256 hex digest of the source's synced settings, used to detect changes since the last sync
    private fun fingerprint(source: Source) = MessageDigest.getInstance("SHA-256").digest(JSONObject().put("name", source.name).put("server", source.server.trimEnd('/')).put("username", source.username).put("password", source.password).put("feeds", JSONArray().also { values -> source.feeds.forEach { values.put(it.json()) } }).put("useProviderGuide", source.useProviderGuide).toString().toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * Replaces the whole baseline, so ids missing from sources lose their base and on the next
     * sync fall under the no-base rule.
     */
    private fun rememberBaseline(sources: List<Source>) = vault.secret("cloud.baseline", JSONObject().also { values -> sources.forEach { values.put(it.id.lowercase(), fingerprint(it)) } }.toString())
    /**
     * Each provider must have an account with server, username and password. useProviderGuide
     * defaults to true, and expiresAt is null when it is missing or JSON null.
     */
    private fun decode(library: JSONObject): List<Source> {
        val array = library.getJSONArray("providers")
        return (0 until array.length()).map(array::getJSONObject).map {
            val account = it.getJSONObject("account")
            Source(it.getString("id"), it.getString("name"), account.getString("server"), account.getString("username"), account.getString("password"), Source.feeds(it.optJSONArray("feeds")), it.optBoolean("useProviderGuide", true), it.isNull("expiresAt").let { missing -> if (missing) null else it.getString("expiresAt") })
        }
    }
}
