/*
 * Downloads direct video URLs into a folder from a document tree, running as a foreground service
 * with one coroutine per transfer id. A start intent launches the job and a "cancel" intent with
 * the same id stops its coroutine and its HTTP call. Progress, completion, cancellation and
 * failure are published by replacing that id's entry in the shared transfers flow. Finished
 * entries are saved to shared preferences by persist and merged back by restore. The service
 * leaves the foreground and stops itself when its last job ends.
 */
package ca.draroto.rcvr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import androidx.documentfile.provider.DocumentFile
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DownloadService : Service() {
    companion object {
        /**
         * Keyed by transfer id; each update swaps in a new map, so observers always see a whole
         * snapshot.
         */
        val transfers = MutableStateFlow<Map<String, Transfer>>(emptyMap())

        // Only finished transfers (those with a file uri) are saved.
        @Synchronized
        @Throws(JSONException::class)
        fun persist(context: Context) {
            // Rebuilds the full list from the current snapshot on every call, so the latest call
            // overwrites earlier saves.
            val completed = JSONArray(); transfers.value.values.filter { it.uri != null }.forEach { completed.put(JSONObject().put("id", it.id).put("name", it.name).put("bytes", it.bytes).put("uri", it.uri)) }
            context.getSharedPreferences("downloads", Context.MODE_PRIVATE).edit().putString("completed", completed.toString()).apply()
        }

        fun restore(context: Context) {
            // A missing or unparsable stored value yields an empty array instead of an exception.
            val saved = runCatching { JSONArray(context.getSharedPreferences("downloads", Context.MODE_PRIVATE).getString("completed", "[]")) }.getOrDefault(JSONArray())
            val stored = (0 until saved.length()).map { saved.getJSONObject(it) }.associate {
                // The saved byte count is passed for both numeric fields, so a restored entry
                // looks fully transferred.
                it.getString("id") to Transfer(it.getString("id"), it.getString("name"), it.getLong("bytes"), it.getLong("bytes"), "Terminé", it.getString("uri"))
            }
            // Live entries take precedence over restored ones.
            transfers.update { stored + it }
        }
    }

    /**
     * SupervisorJob keeps one failed download from cancelling the others, and IO suits the
     * blocking network and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lets the catch block report "Annulé" when a cancelled call surfaces as an ordinary
     * IOException rather than a CancellationException.
     */
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Held separately because coroutine cancellation does not interrupt the blocking execute or
     * read, but Call.cancel does.
     */
    private val calls = ConcurrentHashMap<String, Call>()

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("downloads", "Téléchargements RCVR", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents without an id are ignored for both starting and cancelling.
        val id = intent?.getStringExtra("id") ?: return START_NOT_STICKY
        if (intent.action == "cancel") { cancelled += id; jobs[id]?.cancel(); calls.remove(id)?.cancel(); return START_NOT_STICKY }
        // Every download shares notification id 100, so the newest text replaces the previous one.
        startForeground(100, notification("Préparation…"))
        val name = intent.getStringExtra("name") ?: "Vidéo"
        val url = intent.getStringExtra("url") ?: return START_NOT_STICKY
        val folder = intent.getStringExtra("folder") ?: return START_NOT_STICKY
        val extension = intent.getStringExtra("extension") ?: "mp4"
        // A second start for an id that is still running does nothing.
        if (jobs.containsKey(id)) return START_NOT_STICKY
        // Clears any cancel flag left from an earlier run of the same id before publishing a fresh
        // entry.
        cancelled.remove(id); transfers.update { transfers -> transfers + (id to Transfer(id, name)) }
        // Lazy start ensures jobs[id] is set before the body runs, so a fast failure's finally
        // cannot remove the entry before it is added and leave it behind.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            var output: DocumentFile? = null
            try {
                if (extension.lowercase() !in setOf("mp4","mkv","m4v","webm","mov","ts")) error("Téléchargement disponible pour les fichiers vidéo directs uniquement")
                val directory = DocumentFile.fromTreeUri(this@DownloadService, Uri.parse(folder)) ?: error("Dossier inaccessible")
                // Strip characters not allowed in file names and cap the lengths.
                val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(120) + "." + extension.replace(Regex("[^a-zA-Z0-9]"), "").take(8)
                // Redirects are followed only within the same scheme, since SSL redirects (http
                // and https crossings) are disabled.
                val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).followRedirects(true).followSslRedirects(false).build()
                // Registered before execute so a cancel intent can abort the request while it
                // blocks.
                val call = client.newCall(Request.Builder().url(url).build()); calls[id] = call
                call.execute().use { response ->
                    if (!response.isSuccessful) error("HTTP ${response.code}")
                    val body = response.body ?: error("Flux vide")
                    val contentType = response.header("Content-Type").orEmpty()
                    // Playlists and web pages cannot be saved as a video file.
                    if ("mpegurl" in contentType || "text/html" in contentType) error("Ce flux ne permet pas le téléchargement direct")
                    // m4v and any other listed extension fall through to video/mp4.
                    val mime = when (extension.lowercase()) { "mkv" -> "video/x-matroska"; "webm" -> "video/webm"; "mov" -> "video/quicktime"; "ts" -> "video/mp2t"; else -> "video/mp4" }
                    val file = directory.createFile(mime, safe) ?: error("Impossible de créer le fichier")
                    // Recorded so the catch block can delete a partially written file.
                    output = file
                    contentResolver.openOutputStream(file.uri, "w")!!.use { stream ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(1 shl 17)
                            var total = 0L
                            // Starting at zero makes the first chunk report progress immediately.
                            var lastUpdate = 0L
                            while (true) {
                                // Checks for job cancellation between reads.
                                ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                stream.write(buffer, 0, read)
                                total += read
                                // Report progress at most every 500 ms.
                                if (System.currentTimeMillis() - lastUpdate > 500) {
                                    lastUpdate = System.currentTimeMillis()
                                    // contentLength is -1 when the server sends no length.
                                    transfers.update { it + (id to Transfer(id, name, total, body.contentLength())) }
                                    // For example, 5,242,880 bytes shows as 5 Mo, because the
                                    // integer division rounds down.
                                    getSystemService(NotificationManager::class.java).notify(100, notification("$name · ${total / 1_048_576} Mo"))
                                }
                            }
                            if (total <= 0) error("Fichier vide")
                            // The size check applies only when the length is known, so an unsized
                            // stream passes whenever at least one byte arrived.
                            if (body.contentLength() > 0 && total != body.contentLength()) error("Téléchargement incomplet")
                            transfers.update { it + (id to Transfer(id, name, total, total, "Terminé", file.uri.toString())) }
                            persist(this@DownloadService)
                        }
                    }
                }
            } catch (error: Exception) {
                // Removes the incomplete file, or does nothing if the failure came before it was
                // created.
                output?.delete()
                // A CancellationException short-circuits the check, leaving the id in cancelled
                // until the next start for that id clears it.
                transfers.update { it + (id to Transfer(id, name, 0, 0, if (error is CancellationException || cancelled.remove(id)) "Annulé" else "Échec : ${error.message}")) }
            } finally { calls.remove(id); jobs.remove(id); if (jobs.isEmpty()) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() } }
        }
        // The finally block above stops the service once this map is empty.
        jobs[id] = job; job.start(); return START_NOT_STICKY
    }

    /**
     * Called when the foreground service runs out of time; cancelling the calls unblocks any reads
     * stuck in I/O.
     */
    override fun onTimeout(startId: Int, fgsType: Int) { calls.values.forEach(Call::cancel); scope.cancel(); stopSelf() }

    override fun onDestroy() { calls.values.forEach(Call::cancel); scope.cancel(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Ongoing, so the user cannot swipe it away while a download runs.
     */
    private fun notification(text: String) = Notification.Builder(this, "downloads").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("RCVR").setContentText(text).setOngoing(true).build()
}
