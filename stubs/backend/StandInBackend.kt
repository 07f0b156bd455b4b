// Stand-in for the app's backend (app.example, api.example, app-server.example, server.example,
// updates.example, tts-server.example): a small HTTP server on loopback for the tests and the start.
package com.fendavel.xingyu.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** One user's state, as the app writes it. Area files keep their own extra state in [extra]. */
class User(val phone: String) {
    var referralCode: String? = null
    var signed = false
    var vipPlan = ""
    var vipUntil = ""
    val watchlist = CopyOnWriteArrayList<WatchRow>()
    val alerts = CopyOnWriteArrayList<JSONObject>()
    val feedback = CopyOnWriteArrayList<JSONObject>()
    val extra = ConcurrentHashMap<String, Any>()
}

class WatchRow(val code: String, var name: String, var costPrice: Double, var positionPct: Double, val addedAt: String)

/** A reply that is not JSON. */
class Raw(val status: Int, val contentType: String, val bytes: ByteArray)

class Call(val backend: StandInBackend, val method: String, val path: String,
           val query: Map<String, String>, val bytes: ByteArray, private val auth: String?) {
    val body: JSONObject by lazy { runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrDefault(JSONObject()) }
    val token: String get() = auth?.removePrefix("Bearer ")?.trim().orEmpty()
    val user: User? get() = backend.tokens[token]?.let { backend.users[it] }
    fun q(name: String, def: String = ""): String = query[name] ?: def

    /** Runs [f] for the logged-in user, else answers need_auth as the real server does. */
    fun authed(f: (User) -> Any): Any = user?.let(f) ?: needAuth()
}

fun json(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

fun arr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }

fun needAuth() = json("success" to false, "ok" to false, "need_auth" to true, "error" to "请先登录")
fun fail(msg: String) = json("success" to false, "ok" to false, "error" to msg)

class StandInBackend {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = ConcurrentHashMap<String, (Call) -> Any>()

    val users = ConcurrentHashMap<String, User>()
    val tokens = ConcurrentHashMap<String, String>()
    val smsCodes = ConcurrentHashMap<String, String>()
    /** Every request as "METHOD path", for tests that check what reached the server. */
    val log = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        authRoutes()
        watchRoutes()
        marketRoutes()
        reviewRoutes()
        profileRoutes()
        backgroundRoutes()
        toolRoutes()
        watchBoardRoutes()
        homeRoutes()
        server.createContext("/") { ex -> serve(ex) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        server.start()
    }

    fun get(path: String, h: (Call) -> Any) { routes["GET $path"] = h }
    fun post(path: String, h: (Call) -> Any) { routes["POST $path"] = h }
    /** A route for every path under [prefix] (the rest of the path is the last segment). */
    fun delete(prefix: String, h: (Call) -> Any) { routes["DELETE $prefix*"] = h }
    fun getPrefix(prefix: String, h: (Call) -> Any) { routes["GET $prefix*"] = h }

    fun user(phone: String): User = users.getOrPut(phone) { User(phone) }

    /** Issues a session token for [phone] (what a successful login does). */
    fun issueToken(phone: String): String {
        user(phone)
        return UUID.randomUUID().toString().replace("-", "").also { tokens[it] = phone }
    }

    /** Test code only: marks a user as a signed advisor client (the app can't do this). */
    fun setSigned(phone: String, signed: Boolean) { user(phone).signed = signed }
    /** Test code only: gives a user a ring (VIP) plan until a date "yyyy-MM-dd". */
    fun setVip(phone: String, plan: String, until: String) { user(phone).apply { vipPlan = plan; vipUntil = until } }

    fun reset() {
        users.clear(); tokens.clear(); smsCodes.clear(); log.clear()
    }

    fun stop() = server.stop(0)

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val i = it.indexOf('=')
                if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
                else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
            }
            val method = ex.requestMethod.uppercase()
            log.add("$method $path")
            val call = Call(this, method, path, query, ex.requestBody.readBytes(), ex.requestHeaders.getFirst("Authorization"))
            val handler = routes["$method $path"]
                ?: routes.entries.firstOrNull { it.key.endsWith("*") && "$method $path".startsWith(it.key.dropLast(1)) }?.value
            val reply = handler?.invoke(call) ?: Raw(404, "application/json", fail("not found: $path").toString().toByteArray())
            val raw = when (reply) {
                is Raw -> reply
                is ByteArray -> Raw(200, "application/octet-stream", reply)
                else -> Raw(200, "application/json; charset=utf-8", reply.toString().toByteArray(Charsets.UTF_8))
            }
            ex.responseHeaders.add("Content-Type", raw.contentType)
            ex.sendResponseHeaders(raw.status, if (raw.bytes.isEmpty()) -1 else raw.bytes.size.toLong())
            ex.responseBody.use { it.write(raw.bytes) }
        } catch (t: Throwable) {
            val b = fail("stand-in error: $t").toString().toByteArray()
            runCatching { ex.sendResponseHeaders(500, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        } finally {
            ex.close()
        }
    }
}
