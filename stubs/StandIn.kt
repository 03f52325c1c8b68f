// Stand-in for the three outside servers the app talks to, which can't be had here: the IPTV
// provider (M3U lists, Xtream get.php, media streams), the update server (update.json and the
// site.zip it names) and the metadata Worker (/api/tmdb…). One small HTTP server on 127.0.0.1 and
// a free port, started and stopped in-process by the tests and the start command. Everything it
// answers is built from what it is given: no canned bodies.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

class StandIn : Closeable {
    /** One request as received: method, path with query, and its headers (names lowercased). */
    class Hit(val path: String, val headers: Map<String, String>)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"
    val hits = CopyOnWriteArrayList<Hit>()

    /** Provider: the M3U list served at /list.m3u and by get.php. */
    @Volatile var playlist = ""
    /** Provider: the Xtream login get.php accepts. */
    @Volatile var account = "" to ""
    /** Provider: media files served at /media/<name>, with Range. */
    val media = HashMap<String, ByteArray>()
    /** Update server: the app and notice objects of update.json. */
    @Volatile var app: JSONObject? = null
    @Volatile var notice: JSONObject? = null
    private var site: Triple<String, ByteArray, String>? = null

    init {
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { reply(ex, 500, e.toString().toByteArray()) } finally { ex.close() }
        }
        server.start()
    }

    fun url(path: String) = base + path

    /** Update server: zips [dir] into site.zip; update.json names it with [version] and its
     *  sha256, or [sha256] when one is given. */
    fun site(dir: File, version: String, sha256: String? = null) {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            dir.walkTopDown().filter { it.isFile }.forEach { f ->
                zip.putNextEntry(ZipEntry(f.relativeTo(dir).invariantSeparatorsPath))
                zip.write(f.readBytes())
                zip.closeEntry()
            }
        }
        val bytes = out.toByteArray()
        site = Triple(version, bytes, sha256 ?: MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) })
    }

    fun count(pathPrefix: String) = hits.count { it.path.startsWith(pathPrefix) }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = ex.requestURI.rawQuery ?: ""
        hits += Hit(path + (if (query.isEmpty()) "" else "?$query"),
            ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") })
        val params = query.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        when {
            path == "/list.m3u" -> list(ex)
            path == "/get.php" ->
                if (params["username"] == account.first && params["password"] == account.second) list(ex)
                else reply(ex, 401, "login rejected for ${params["username"]}".toByteArray())
            path.startsWith("/media/") -> {
                val body = media[path.removePrefix("/media/")]
                if (body == null) reply(ex, 404, "no media $path".toByteArray()) else ranged(ex, body)
            }
            // /redirect?to=/path answers 302 with that Location.
            path == "/redirect" -> {
                ex.responseHeaders.add("Location", params["to"] ?: "/")
                reply(ex, 302, ByteArray(0))
            }
            // /status/<code> answers that status.
            path.startsWith("/status/") -> {
                val code = path.removePrefix("/status/").substringBefore('/').toInt()
                reply(ex, code, "status $code".toByteArray())
            }
            path == "/update.json" -> {
                val m = JSONObject()
                app?.let { m.put("app", it) }
                notice?.let { m.put("notice", it) }
                site?.let { (v, _, sha) -> m.put("site", JSONObject().put("version", v).put("url", url("/site.zip")).put("sha256", sha)) }
                reply(ex, 200, m.toString().toByteArray(), "application/json")
            }
            path == "/site.zip" -> site?.let { reply(ex, 200, it.second, "application/zip") } ?: reply(ex, 404, ByteArray(0))
            path.startsWith("/api/tmdb") -> {
                val m = JSONObject().put("path", path).put("query", JSONObject(params as Map<*, *>))
                reply(ex, 200, m.toString().toByteArray(), "application/json")
            }
            else -> reply(ex, 404, "not found $path".toByteArray())
        }
    }

    private fun list(ex: HttpExchange) {
        val body = playlist.toByteArray()
        if (ex.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip") == true) {
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use { it.write(body) }
            ex.responseHeaders.add("Content-Encoding", "gzip")
            reply(ex, 200, out.toByteArray(), "audio/x-mpegurl")
        } else reply(ex, 200, body, "audio/x-mpegurl")
    }

    private fun ranged(ex: HttpExchange, body: ByteArray) {
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")
        if (range == null) { reply(ex, 200, body, "application/octet-stream"); return }
        val start = range.substringBefore('-').toInt()
        val end = range.substringAfter('-').ifEmpty { "${body.size - 1}" }.toInt().coerceAtMost(body.size - 1)
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/${body.size}")
        reply(ex, 206, body.copyOfRange(start, end + 1), "application/octet-stream")
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String = "text/plain") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
