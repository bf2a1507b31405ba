// Stand-in for the RCVR cloud sync server, which cannot be had here: a small HTTP server on
// 127.0.0.1 answering what Cloud.kt calls under /RCVR/api/v1/ (register, recover, vault,
// favorites, channel-lists, activity, account). Accounts live in memory: it keeps what is PUT,
// checks bearer tokens (401), answers 409 to a vault PUT with a stale revision and 404 to an
// unknown recovery key. The app is pointed at it with -Drcvr.cloud=<address>.
package ca.draroto.rcvr.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class CloudStub(port: Int = 0) : AutoCloseable {
    class Account(val recovery: String) {
        var library = JSONObject().put("providers", JSONArray()).put("activeID", JSONObject.NULL)
        var revision = 1
        val favorites = mutableMapOf<String, MutableSet<String>>()
        val lists = mutableMapOf<String, JSONArray>()
        val activity = CopyOnWriteArrayList<JSONObject>()
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = mutableMapOf<String, Account>()
    val accounts = CopyOnWriteArrayList<Account>()

    /** Called with "METHOD path" before each request is answered, for a run to act as another device meanwhile. */
    var onRequest: (String) -> Unit = {}

    /** The API root to give Cloud through the rcvr.cloud property. */
    val address: String get() = "http://127.0.0.1:${server.address.port}/RCVR/api/v1/"

    init {
        server.createContext("/RCVR/api/v1/") { exchange ->
            exchange.use {
                try {
                    synchronized(this) { handle(exchange) }
                } catch (e: Exception) {
                    reply(exchange, 400, JSONObject().put("error", e.toString()))
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/RCVR/api/v1/").trim('/').split('/')
        val method = exchange.requestMethod
        onRequest("$method ${path.joinToString("/")}")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (method == "POST" && path == listOf("register")) {
            body.getString("device")
            return reply(exchange, 200, identity(Account(UUID.randomUUID().toString()).also { accounts += it }, body))
        }
        if (method == "POST" && path == listOf("recover")) {
            val account = accounts.firstOrNull { it.recovery == body.getString("recovery") }
                ?: return reply(exchange, 404, JSONObject().put("error", "unknown recovery key"))
            return reply(exchange, 200, identity(account, body))
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = tokens[token]?.takeIf { it in accounts } ?: return reply(exchange, 401, JSONObject().put("error", "unauthorized"))
        when {
            path == listOf("vault") && method == "GET" -> reply(exchange, 200, JSONObject().put("library", account.library).put("revision", account.revision))
            path == listOf("vault") && method == "PUT" -> {
                if (body.getInt("revision") != account.revision) return reply(exchange, 409, JSONObject().put("error", "stale revision"))
                account.library = body.getJSONObject("library")
                account.revision++
                reply(exchange, 200, JSONObject().put("revision", account.revision))
            }
            path.size == 2 && path[0] == "favorites" -> {
                val channels = account.favorites.getOrPut(path[1].lowercase()) { mutableSetOf() }
                if (method == "PUT") body.getJSONObject("changes").let { changes ->
                    changes.keys().forEach { if (changes.getBoolean(it)) channels += it else channels -= it }
                }
                reply(exchange, 200, JSONObject().put("channels", JSONArray(channels.sorted())))
            }
            path.size == 2 && path[0] == "channel-lists" -> {
                if (method == "PUT") account.lists[path[1].lowercase()] = body.getJSONArray("lists")
                reply(exchange, 200, account.lists[path[1].lowercase()]?.let { JSONObject().put("lists", it) } ?: JSONObject())
            }
            path == listOf("activity") && method == "POST" -> {
                account.activity += body
                reply(exchange, 200, JSONObject())
            }
            path == listOf("account") && method == "DELETE" -> {
                accounts -= account
                tokens.values.removeAll { it === account }
                reply(exchange, 200, JSONObject())
            }
            else -> reply(exchange, 404, JSONObject().put("error", "not found"))
        }
    }

    // Each device gets its own bearer token; the recovery key is the account's.
    private fun identity(account: Account, request: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return JSONObject().put("token", token).put("recovery", account.recovery).put("device", request.getString("device"))
    }

    private fun reply(exchange: HttpExchange, code: Int, value: JSONObject) {
        val bytes = value.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
