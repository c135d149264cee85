package com.calravel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stand-in for the servers the app calls (the station API, streams, feeds), run in-process by the
 * tests and the start on the loopback address. It answers from the files in stubs/server/data by
 * the request's path, writing its own address where a file says {{base}}; routes that need code
 * (a stream that never ends, say) are added with [route].
 */
class StubServer : AutoCloseable {

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** While true, every request is answered 503 Service Unavailable, as by a server that is down. */
    @Volatile
    var down = false

    /** The address the app is pointed at, with no trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        route("/") { serveFile(it, it.requestURI.path.removePrefix("/")) }
        stationApi()
        accounts()
    }

    /**
     * The station API: stations and progseg.xml are files by path; a station group is the station
     * files named in v2/station_group/{station_id}.txt, in one `stations` document.
     */
    private fun stationApi() = route("/v2/station_group.xml") { ex ->
        val ids = File(DATA, "v2/station_group/${query(ex)["station_id"]}.txt")
        if (!ids.isFile) return@route send(ex, 404, "no group".toByteArray())
        val xml = ids.readText().trim().split(Regex("\\s+"))
            .joinToString("\n", "<stations>\n", "\n</stations>") { File(DATA, "v2/stations/$it.xml").readText() }
        ex.responseHeaders.add("Content-Type", "application/xml")
        send(ex, 200, xml.replace("{{base}}", baseUrl).toByteArray())
    }

    /** The passwords of the accounts registered with this server, by login. */
    private val accounts = ConcurrentHashMap<String, String>()
    private val registrations = AtomicInteger()
    private val statusAsked = ConcurrentHashMap<String, AtomicInteger>()

    /** The logins whose deletion was asked for (a DELETE of /v2/account.xml), in order. */
    val deletions = CopyOnWriteArrayList<String>()

    /**
     * The station API's accounts: each registration (/v2/users.xml) gets a login of its own, made from the
     * station and a count, and the password sent or a new one; /v2/account.xml answers that the account whose
     * login and password come in Basic authorization is active, and refuses any other (401); after a DELETE
     * there, that account is reported "deleting" once, then "deleted".
     */
    private fun accounts() {
        route("/v2/users.xml") { ex ->
            val form = parse(ex.requestBody.readBytes().decodeToString())
            val login = "listener-${form["station_id"]}-${registrations.incrementAndGet()}"
            val password = form["password"] ?: UUID.randomUUID().toString().take(8)
            accounts[login] = password
            sendXml(ex, "<user><login>$login</login><password>$password</password></user>")
        }
        route("/v2/account.xml") { ex ->
            val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ") ?: ""
            val (login, password) = String(Base64.getDecoder().decode(auth)).split(':', limit = 2) + ""
            if (accounts[login] != password) return@route send(ex, 401, "<errors><error>Invalid login</error></errors>".toByteArray())
            val status = when {
                ex.requestMethod == "DELETE" -> "deleting".also { deletions += login }
                login !in deletions -> "active"
                // A scripted sequence: "deleting" on the first status query after the DELETE,
                // "deleted" on every later one.
                statusAsked.computeIfAbsent(login) { AtomicInteger() }.getAndIncrement() == 0 -> "deleting"
                else -> "deleted"
            }
            sendXml(ex, "<account><login>$login</login><status>$status</status></account>")
        }
    }

    private fun sendXml(exchange: HttpExchange, xml: String) {
        exchange.responseHeaders.add("Content-Type", "application/xml")
        send(exchange, 200, xml.toByteArray())
    }

    /** Handles the requests whose path starts with [prefix]; the longest prefix wins, a later route replaces one for the same prefix. */
    fun route(prefix: String, handler: (HttpExchange) -> Unit) {
        runCatching { http.removeContext(prefix) }
        http.createContext(prefix) { exchange ->
            exchange.use {
                try {
                    // While down is set, files and streams alike get 503 before any handler runs.
                    if (down) send(it, 503, "down".toByteArray()) else handler(it)
                } catch (e: Exception) {
                    if (it.responseCode == -1) send(it, 500, e.toString().toByteArray())
                }
            }
        }
    }

    fun start(): StubServer = apply { http.start() }

    override fun close() = http.stop(0)

    /** Sends data/[name], its text with the server's own address in place of {{base}}; 404 when there is none. */
    fun serveFile(exchange: HttpExchange, name: String, contentType: String = typeOf(name)) {
        val file = File(DATA, name)
        if (name.isEmpty() || !file.isFile) return send(exchange, 404, "not found: $name".toByteArray())
        val body = if (contentType.startsWith("text/") || contentType.endsWith("xml") || contentType.endsWith("json"))
            file.readText().replace("{{base}}", baseUrl).toByteArray() else file.readBytes()
        exchange.responseHeaders.add("Content-Type", contentType)
        send(exchange, 200, body)
    }

    companion object {
        val DATA = File("stubs/server/data")

        fun query(exchange: HttpExchange): Map<String, String> = parse(exchange.requestURI.rawQuery ?: "")

        /** The fields of a query string or a url-encoded form; a repeated name keeps its last value. */
        fun parse(fields: String): Map<String, String> = StubServer.fields(fields).toMap()

        /** The fields of a query string or a url-encoded form, in order, repeated names included. */
        fun fields(fields: String): List<Pair<String, String>> =
            fields.split('&').filter { it.contains('=') }.map {
                val (k, v) = it.split('=', limit = 2)
                java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
            }

        fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.write(body)
        }

        private fun typeOf(name: String) = when (name.substringAfterLast('.')) {
            "xml" -> "application/xml"
            "json" -> "application/json"
            "m3u" -> "audio/x-mpegurl"
            "pls" -> "audio/x-scpls"
            "html" -> "text/html"
            "png" -> "image/png"
            else -> "text/plain"
        }
    }
}
