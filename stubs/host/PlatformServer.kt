// Stand-in for the scoring platform's servers, on this machine: HTTPS on 127.0.0.1:443 for the API hosts
// (platform-a/b/c.example, /api/...), the web app hosts (app.platform-*.example) and updates.example, and a TCP
// "RTMP" listener on 127.0.0.1:1935. Every answer comes from files in `dir`, read at each request; what the app
// sends is appended to files there. The JVM reaches it through -Djdk.net.hosts.file=stubs/host/hosts and trusts
// it through -Djavax.net.ssl.trustStore; its key store is -Dplatform.keystore (password
// -Djavax.net.ssl.trustStorePassword). The README lists the files.
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class PlatformServer(val dir: File) : Closeable {
    private var https: HttpsServer? = null
    private var rtmp: ServerSocket? = null
    private var pool: ExecutorService? = null
    private val connections = java.util.TreeMap<Int, RtmpConnection>()
    private val connectionCount = AtomicInteger()

    private class RtmpConnection(val from: String) {
        var bytes = 0L
        var open = true
        var preamble = ""
    }

    fun start(): PlatformServer {
        dir.mkdirs()
        if (!File(dir, "accounts.json").exists()) File("stubs/host/platform").copyRecursively(dir)
        val threads = Executors.newCachedThreadPool { Thread(it, "platform-stand-in").apply { isDaemon = true } }
        pool = threads
        https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext())
            createContext("/") { exchange -> exchange.use { serve(it) } }
            executor = threads
            start()
        }
        val listener = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", 1935)) }
        rtmp = listener
        threads.execute {
            while (!listener.isClosed) {
                val socket = runCatching { listener.accept() }.getOrNull() ?: break
                threads.execute { receiveRtmp(socket) }
            }
        }
        return this
    }

    override fun close() {
        https?.stop(0)
        rtmp?.close()
        pool?.shutdownNow()
    }

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("platform.keystore")).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private class Reply(val code: Int, val body: ByteArray, val type: String = "text/plain; charset=utf-8")

    private fun text(value: String, code: Int = 200) = Reply(code, value.toByteArray())
    private fun json(value: JSONObject, code: Int = 200) = Reply(code, value.toString().toByteArray(), "application/json")
    private fun error(message: String, code: Int = 403) = json(JSONObject().put("ok", false).put("error", message), code)
    private fun file(file: File, type: String = "text/plain; charset=utf-8") =
        Reply(200, if (file.isFile) file.readBytes() else ByteArray(0), type)

    private fun serve(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.rawPath
        val body = exchange.requestBody.readBytes()
        val form = exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")
        val params = decode(exchange.requestURI.rawQuery) + if (form) decode(String(body)) else emptyMap()
        val reply = runCatching {
            when {
                host.startsWith("app.") -> webApp(host)
                host == "updates.example" -> update(path.substringAfterLast('/'))
                path.startsWith("/api/") -> api(host, path.removePrefix("/api/"), params, exchange, body)
                else -> text("Not found", 404)
            }
        }.getOrElse { text("Stand-in failed: $it", 500) }
        log(File(dir, "requests.log"), "${exchange.requestMethod} $host$path ${exchange.requestURI.rawQuery.orEmpty()} -> ${reply.code}")
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.write(reply.body)
    }

    private fun decode(query: String?): Map<String, String> =
        query.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun clubs() = JSONObject(File(dir, "accounts.json").readText()).getJSONArray("clubs").let { array ->
        List(array.length()) { array.getJSONObject(it) }
    }

    private fun tables(club: JSONObject) = club.getJSONArray("tables").let { array -> List(array.length()) { array.getJSONObject(it) } }

    /** The table the request names by id, if its pin (and authentication code, when sent) match. */
    private fun table(id: String?, pin: String?, auth: String?): JSONObject? = clubs().flatMap(::tables).firstOrNull {
        it.optString("id") == id && it.optString("pin") == pin && (auth == null || it.optString("authenticationCode") == auth)
    }

    private fun api(host: String, file: String, p: Map<String, String>, exchange: HttpExchange, body: ByteArray): Reply {
        if (file == "androidstreamer_provision.php") return provision(p)
        val headers = exchange.requestHeaders
        val table = if (file == "androidstreamer_speedtest.php") {
            table(headers.getFirst("X-StreamON-Table"), headers.getFirst("X-StreamON-Pin"), headers.getFirst("X-StreamON-Auth"))
        } else {
            table(p["tableID"] ?: p["table"], p["tablePin"] ?: p["pin"], p["tableAuthenticationCode"])
        } ?: return error("Wrong table PIN.")
        val tableDir = File(dir, "table-${table.optString("id")}")
        return when (file) {
            "androidstreamer_pin_check.php" -> json(JSONObject().put("ok", true))
            "androidstreamer_exit.php" -> {
                log(File(tableDir, "exits.log"), "$host exit")
                json(JSONObject().put("ok", true))
            }
            "stream.php" -> file(File(tableDir, "stream.txt"))
            "check.php" -> text(File(tableDir, "image.png").let { if (it.isFile) "${it.lastModified()}-${it.length()}" else "" })
            "image.php" -> file(File(tableDir, "image.png"), "image/png")
            "logo.php" -> file(File(tableDir, "logo.png"), "image/png")
            "androidstreamer_score.php" -> file(File(tableDir, "score.json"), "application/json")
            "androidstreamer_camera.php" -> file(File(tableDir, "scene.txt"))
            "status.php" -> {
                log(File(tableDir, "status.log"), "$host ${p["status"]}")
                text("")
            }
            "androidstreamer_settings.php" -> {
                log(File(tableDir, "settings-reports.log"), "$host ${p["report"]}")
                val desired = File(tableDir, "settings.json")
                // A table without desired settings is at revision 0.
                json((if (desired.isFile) JSONObject(desired.readText()) else JSONObject().put("revision", 0)).put("ok", true))
            }
            "androidstreamer_diagnostics.php" -> {
                val id = "D" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))
                File(tableDir, "diagnostics").mkdirs()
                File(tableDir, "diagnostics/$id.txt").writeText(p["report"].orEmpty())
                json(JSONObject().put("ok", true).put("reportID", id))
            }
            "androidstreamer_speedtest.php" -> {
                log(File(tableDir, "speedtest.log"), "$host ${body.size} bytes")
                json(JSONObject().put("ok", true).put("bytes", body.size))
            }
            else -> text("Not found", 404)
        }
    }

    private fun provision(p: Map<String, String>): Reply {
        val club = clubs().firstOrNull { it.optString("username") == p["username"] && it.optString("pin") == p["pin"] }
            ?: return error("Wrong club username or PIN.")
        val table = tables(club).firstOrNull { it.optString("number") == p["tableNumber"] && it.optString("pin") == p["tablePin"] }
            ?: return error("Wrong table number or table PIN.")
        return json(JSONObject().put("ok", true).put("tableID", table.getLong("id"))
            .put("tableNumber", table.getString("number")).put("tableAuthenticationCode", table.getString("authenticationCode")))
    }

    private fun webApp(host: String): Reply {
        val page = File(dir, "webapp.html")
        return if (page.isFile) file(page, "text/html; charset=utf-8")
        else Reply(200, "<html><body><h1>Web app of ${host.removePrefix("app.")}</h1></body></html>".toByteArray(), "text/html; charset=utf-8")
    }

    /** The release description from updates/release.json (size and sha256 filled in from the APK when absent). */
    private fun update(name: String): Reply {
        val updates = File(dir, "updates")
        if (name.endsWith(".apk")) return File(updates, name).let { if (it.isFile) file(it, "application/vnd.android.package-archive") else text("Not found", 404) }
        val description = File(updates, "release.json")
        if (!description.isFile) return json(JSONObject().put("schemaVersion", 1).put("release", JSONObject.NULL))
        val response = JSONObject(description.readText())
        response.optJSONObject("release")?.let { release ->
            val apk = File(updates, release.optString("url").substringAfterLast('/'))
            if (apk.isFile && !release.has("size")) release.put("size", apk.length())
            if (apk.isFile && !release.has("sha256")) {
                release.put("sha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
            }
        }
        return json(response)
    }

    /** Counts what one RTMP connection sends; rtmp.log is rewritten with one line per connection. */
    private fun receiveRtmp(socket: Socket) {
        val number = connectionCount.incrementAndGet()
        val connection = RtmpConnection(socket.remoteSocketAddress.toString())
        synchronized(connections) { connections[number] = connection }
        writeRtmpLog()
        val first = java.io.ByteArrayOutputStream()
        var written = System.currentTimeMillis()
        socket.use {
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = runCatching { it.getInputStream().read(buffer) }.getOrDefault(-1)
                if (read < 0) break
                if (first.size() < 256 && !first.toByteArray().contains('\n'.code.toByte())) {
                    first.write(buffer, 0, minOf(read, 256 - first.size()))
                    val line = String(first.toByteArray(), Charsets.ISO_8859_1).substringBefore('\n').trimEnd('\r')
                    connection.preamble = if (line.all { c -> c in ' '..'~' }) line else "(not text)"
                }
                connection.bytes += read
                if (System.currentTimeMillis() - written >= 1000) writeRtmpLog().also { written = System.currentTimeMillis() }
            }
        }
        connection.open = false
        writeRtmpLog()
    }

    private fun writeRtmpLog() = synchronized(connections) {
        File(dir, "rtmp.log").writeText(connections.entries.joinToString("") { (n, c) ->
            "#$n ${if (c.open) "open" else "closed"} ${c.bytes} bytes from ${c.from} preamble: ${c.preamble}\n"
        })
    }

    private fun log(file: File, line: String) = synchronized(this) {
        file.parentFile.mkdirs()
        file.appendText("${LocalDateTime.now().withNano(0)} $line\n")
    }
}

/** Runs the stand-in alone: data folder from args[0], default target/platform. */
fun main(args: Array<String>) {
    val server = PlatformServer(File(args.getOrElse(0) { "target/platform" })).start()
    println("Platform stand-in on 127.0.0.1:443 and :1935, data in ${server.dir.absolutePath}")
    Thread.sleep(Long.MAX_VALUE)
}
