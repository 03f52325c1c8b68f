/*
 * Answers WebView requests addressed to HOST locally and returns null for any other host or a
 * missing URL. handle routes each request by path: plain paths go to the static-file server, and
 * /api paths go to helpers that fetch, stream or probe remote URLs or proxy metadata. Every remote
 * call goes through conn, which sets redirects, timeouts, User-Agent and an optional Range header.
 * JSON bodies are assembled by hand, with esc quoting embedded strings. The only shared mutable
 * state is metaDownUntil, a timestamp that makes meta skip the Worker for ten minutes after an
 * outage.
 */
package tv.quavetra.player

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/**
 * HTTP bridge between the web app and the native engine, served from a
 * fixed virtual host (BASE).
 *
 *   /            → web bundle from filesDir/site or assets/site, streamed
 *   /api/health  → liveness check
 *   /api/fetch   → fetches a remote page as text
 *   /api/stream  → stream remote media straight to <video>, forwarding Range
 *   /api/probe   → status + final URL of a remote resource
 *   /api/resolve → repeated probe (up to 4 tries)
 *   /api/local   → always empty
 *   /api/tmdb*   → metadata proxied through the Worker at META_BASE
 */
object SiteBridge {
    const val HOST = "player.example"
    const val BASE = "https://$HOST/"
    // Metadata Worker; SITE_BASE points at the same host.
    val META_BASE: String get() = System.getProperty("hanz.meta") ?: "https://meta-worker.example"
    const val SITE_BASE = "https://meta-worker.example"
    private const val UA = "VLC/3.0.20 LibVLC/3.0.20"
    /**
     * Used only by fetchText, as its second attempt.
     */
    private const val UA_WEB = "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    /**
     * Used only by asset; an extension not listed here is served as application/octet-stream.
     */
    private val MIME = mapOf(
        "html" to "text/html", "js" to "application/javascript", "css" to "text/css",
        "json" to "application/json", "svg" to "image/svg+xml", "png" to "image/png",
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
        "webp" to "image/webp", "woff2" to "font/woff2", "woff" to "font/woff",
        "ttf" to "font/ttf", "otf" to "font/otf", "ico" to "image/x-icon",
        "m3u" to "application/vnd.apple.mpegurl",
        "m3u8" to "application/vnd.apple.mpegurl", "txt" to "text/plain",
        "apk" to "application/vnd.android.package-archive",
    )

    /**
     * A new mutable map is built on each call because stream adds upstream headers to it.
     */
    private fun cors() = hashMapOf(
        "Access-Control-Allow-Origin" to "*",
        "Access-Control-Allow-Headers" to "*",
        "Cache-Control" to "no-store"
    )

    /**
     * The reason phrase is "OK" only for 200; every other code, including 206, gets "Error".
     */
    private fun text(body: String, mime: String = "application/json", code: Int = 200): WebResourceResponse {
        val bytes = body.toByteArray(Charsets.UTF_8)
        return WebResourceResponse(mime, "utf-8", code, if (code == 200) "OK" else "Error",
            cors(), java.io.ByteArrayInputStream(bytes))
    }

    fun handle(ctx: Context, req: WebResourceRequest): WebResourceResponse? {
        val u = req.url ?: return null
        // A null host becomes "" and so fails the match, leaving the request unhandled.
        if (!HOST.equals(u.host ?: "", ignoreCase = true)) return null
        val path = u.path ?: "/"
        // Any exception from a route becomes a 502 whose JSON carries the escaped exception
        // message.
        return try {
            when {
                path == "/api/health"  -> text("{\"ok\":true,\"runtime\":\"android\"}")
                path == "/api/fetch"   -> fetchText(u.getQueryParameter("url"))
                path == "/api/stream"  -> stream(u.getQueryParameter("url"), req)
                path == "/api/probe"   -> probe(u.getQueryParameter("url"))
                path == "/api/resolve" -> resolve(u.getQueryParameter("url"))
                path == "/api/local"   -> text("{\"files\":[]}")   // always empty
                // Matching by prefix covers subpaths such as /api/tmdb/search; this branch must
                // stay above the generic /api/ catch-all or metadata requests would get 404.
                path.startsWith("/api/tmdb") -> meta(u)
                path.startsWith("/api/")     -> text("{\"error\":\"unsupported\"}", code = 404)
                else                         -> asset(ctx, path)
            }
        } catch (e: Exception) {
            text("{\"error\":\"${esc(e.message ?: "error")}\"}", code = 502)
        }
    }

    private fun asset(ctx: Context, path: String): WebResourceResponse {
        // "/" maps to "index.html"; "/css/app.css" maps to "css/app.css".
        val rel = path.trimStart('/').ifEmpty { "index.html" }
        // "js/App.JS" gives "js"; a name without a dot gives "", which falls back to octet-stream.
        val ext = rel.substringAfterLast('.', "").lowercase()
        val mime = MIME[ext] ?: "application/octet-stream"
        return try {
            // Prefer the copy in filesDir/site over the bundled one; a path that leaves the site folder is not found.
            val root = java.io.File(ctx.filesDir, "site")
            val ota = java.io.File(root, rel)
            // Appending the separator stops a sibling folder such as "site2" from passing the
            // prefix test; the thrown exception is caught below and becomes a 404.
            if (!ota.canonicalPath.startsWith(root.canonicalPath + java.io.File.separator)) throw java.io.FileNotFoundException(rel)
            // When filesDir has no such file, assets.open throws for a missing asset, which also
            // ends in a 404.
            val input = if (ota.isFile) java.io.FileInputStream(ota)
                        else ctx.assets.open("site/$rel")
            val h = hashMapOf("Access-Control-Allow-Origin" to "*")
            // The web bundle (JS/CSS/HTML) is never cached; other file types
            // stay cacheable.
            if (ext == "js" || ext == "css" || ext == "html") h["Cache-Control"] = "no-store"
            WebResourceResponse(mime, "utf-8", 200, "OK", h, input)
        } catch (e: Exception) {
            text("not found", "text/plain", 404)
        }
    }

    /**
     * Both timeouts are in milliseconds and share the same value.
     */
    private fun conn(target: String, range: String?, timeout: Int = 15000,
                     ua: String = UA): java.net.HttpURLConnection {
        val c = java.net.URL(target).openConnection() as java.net.HttpURLConnection
        c.instanceFollowRedirects = true
        c.connectTimeout = timeout; c.readTimeout = timeout
        c.setRequestProperty("User-Agent", ua)
        c.setRequestProperty("Accept", "*/*")
        if (!range.isNullOrEmpty()) c.setRequestProperty("Range", range)
        return c
    }

    /** Fetch text with a given UA; returns Pair(status, body). */
    private fun tryText(target: String, ua: String): Pair<Int, String> {
        val c = conn(target, null, timeout = 20000, ua = ua)
        return try {
            // Reading responseCode is what sends the request, so network errors surface here.
            val s = c.responseCode
            // errorStream can be null, in which case the body is "".
            val body = ((if (s in 200..399) c.inputStream else c.errorStream)
                ?.readBytes()?.toString(Charsets.UTF_8)) ?: ""
            Pair(s, body)
        } catch (e: Exception) {
            // A failed request yields status -1; a null message becomes the text "null" through
            // string concatenation.
            Pair(-1, "" + e.message)
        } finally { try { c.disconnect() } catch (_: Exception) {} }
    }

    private fun fetchText(url: String?): WebResourceResponse {
        val target = url ?: ""
        if (target.isEmpty()) return text("{\"error\":\"url required\"}", code = 400)
        // Try the VLC UA first, then a browser UA on 401/403.
        var (status, body) = tryText(target, UA)
        // Only these two codes trigger the retry, and the second result replaces the first
        // entirely.
        if (status == 401 || status == 403) {
            val r2 = tryText(target, UA_WEB)
            status = r2.first; body = r2.second
        }
        // A network failure ends here as {"error":"HTTP -1"}.
        return if (status in 200..399) text(body, "text/plain")
               else text("{\"error\":\"HTTP $status\"}", code = 502)
    }

    /** Stream remote media straight through, forwarding Range. */
    private fun stream(url: String?, req: WebResourceRequest): WebResourceResponse {
        val target = url ?: ""
        if (target.isEmpty()) return text("{\"error\":\"url required\"}", code = 400)
        // Both spellings are tried because the header map lookup is case-sensitive.
        val range = req.requestHeaders?.let { it["Range"] ?: it["range"] }
        val c = conn(target, range, timeout = 20000)
        // Errors here are not caught locally; they propagate to handle and become a 502.
        val status = c.responseCode
        val mime = c.contentType ?: "application/octet-stream"
        val h = cors()
        // Copying these headers lets the video element seek; a 206 from upstream passes through
        // with its Content-Range.
        c.getHeaderField("Content-Length")?.let { h["Content-Length"] = it }
        c.getHeaderField("Content-Range")?.let { h["Content-Range"] = it }
        c.getHeaderField("Accept-Ranges")?.let { h["Accept-Ranges"] = it }
        val input = if (status in 200..299) c.inputStream
                    else (c.errorStream ?: java.io.ByteArrayInputStream(ByteArray(0)))
        // The charset parameter is dropped, for example "video/mp4; charset=binary" becomes
        // "video/mp4", and no encoding is declared.
        return WebResourceResponse(mime.substringBefore(';').trim(), null,
            status, if (status in 200..299) "OK" else "Error", h, input)
    }

    /** One probe round: ranged GET of the first bytes, report status + final URL. */
    private fun probeOnce(target: String): Pair<Int, String> {
        // Only the first 1024 bytes are requested, with a shorter 10-second timeout than the other
        // calls.
        val c = conn(target, "bytes=0-1023", timeout = 10000)
        return try {
            val status = c.responseCode
            // Read errors are ignored because only the status and final URL matter.
            try { c.inputStream?.read(ByteArray(64)) } catch (_: Exception) {}
            // After redirects are followed, c.url holds the address that finally answered.
            Pair(status, c.url?.toString() ?: target)
        } catch (e: Exception) { Pair(0, target) } finally { try { c.disconnect() } catch (_: Exception) {} }
    }

    private fun probe(url: String?): WebResourceResponse {
        val target = url ?: ""
        if (target.isEmpty()) return text("{\"error\":\"bad url\"}", code = 400)
        val (status, finalUrl) = probeOnce(target)
        // A 302 that resolved to a 200 reports status 200, ok true and the redirected finalUrl.
        return text("{\"ok\":${status in 200..399},\"status\":$status,\"finalUrl\":\"${esc(finalUrl)}\"}")
    }

    private fun resolve(url: String?): WebResourceResponse {
        var target = url ?: ""
        if (target.isEmpty()) return text("{\"error\":\"bad url\"}", code = 400)
        var lastStatus = 0
        var tries = 0
        var ok = false
        // In the worst case this makes four probes with a 700 ms pause after each failure,
        // including the last one, so about 2.8 s of sleeping on top of the timeouts.
        for (i in 0 until 4) {
            tries++
            val (status, finalUrl) = probeOnce(target)
            lastStatus = status
            // The target is replaced only on success; on failure the reply carries the URL as
            // given.
            if (status in 200..399) { ok = true; target = finalUrl; break }
            // These codes end the loop at once, without further retries or a pause.
            if (status == 429 || status == 456 || status == 509 || status == 461 || status == 462) break
            try { Thread.sleep(700) } catch (_: InterruptedException) {}
        }
        return text("{\"ok\":$ok,\"status\":$lastStatus,\"tries\":$tries,\"url\":\"${esc(target)}\"}")
    }

    // ── TMDB metadata via the Worker ──────────────────────────────────────
    @Volatile private var metaDownUntil = 0L

    // null for any other answer; throws when the Worker gives none or a 5xx, which is an outage.
    private fun rawGet(target: String): String? {
        val c = conn(target, null, timeout = 20000)
        return try {
            val s = c.responseCode
            // This exception is what opens the breaker in meta; connection failures and timeouts
            // open it the same way.
            if (s >= 500) throw java.io.IOException("HTTP $s")
            // A code from 300 to 499 returns null, which yields a 502 but leaves the breaker
            // closed.
            if (s in 200..299) c.inputStream.readBytes().toString(Charsets.UTF_8) else null
        } finally { try { c.disconnect() } catch (_: Exception) {} }
    }

    // Path and query are passed through to the Worker verbatim.
    private fun meta(u: Uri): WebResourceResponse {
        val q = u.encodedQuery ?: ""
        val path = u.encodedPath ?: "/api/tmdb"
        val now = System.currentTimeMillis()
        var body: String? = null
        // While the breaker is open, body stays null and the reply is "meta offline" without any
        // network call.
        if (now >= metaDownUntil) {          // breaker: skip when Worker down
            // Any exception pushes metaDownUntil 600000 ms (ten minutes) ahead of the time of this
            // request.
            try { body = rawGet(META_BASE + path + (if (q.isEmpty()) "" else "?$q")) }
            catch (e: Exception) { metaDownUntil = now + 10 * 60 * 1000L }
        }
        return if (body != null) text(body, "application/json")
               else text("{\"error\":\"meta offline\"}", code = 502)
    }

    /**
     * Backslashes are escaped first so that the backslashes added for quotes are not doubled;
     * newlines become spaces.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")
}
