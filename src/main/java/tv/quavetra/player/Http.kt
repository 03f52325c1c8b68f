/*
 * Performs HTTP GET downloads into a file, following redirects by hand and unpacking gzip bodies.
 * Each loop pass opens one connection. A 301–308 response with a Location header resolves the new
 * target and starts another pass, up to five hops. A 2xx body is copied to the destination in 64
 * KB chunks, with progress reported about every megabyte. Other status codes and redirect problems
 * are thrown as HttpException carrying the code.
 */
package tv.quavetra.player

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * Minimal GET with redirect-following that sends a VLC user agent. Downloads to a file with a
 * progress callback.
 */
object Http {
    const val UA = "VLC/3.0.20 LibVLC/3.0.20"
    private const val CONNECT_TIMEOUT = 20_000
    private const val READ_TIMEOUT = 40_000
    private const val MAX_REDIRECTS = 5

    class HttpException(val code: Int, message: String) : Exception(message)

    /** Stream [url] into [dest]; [onProgress] reports cumulative bytes. Follows redirects. */
    fun download(url: String, dest: File, onProgress: (Long) -> Unit = {}): Long {
        var current = url
        var hops = 0
        while (true) {
            val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                // Redirects are handled manually so each hop is a fresh connection that is counted
                // and sent the same headers.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept", "*/*")
                setRequestProperty("Accept-Encoding", "gzip")
            }
            try {
                val code = conn.responseCode
                if (code in 301..308) {
                    val loc = conn.getHeaderField("Location")
                        ?: throw HttpException(code, "إعادة توجيه بلا عنوان")
                    if (++hops > MAX_REDIRECTS) throw HttpException(code, "إعادة توجيه كثيرة")
                    current = URL(URL(current), loc).toString()
                    conn.disconnect()
                    continue
                }
                if (code !in 200..299) throw HttpException(code, "استجابة $code من المزوّد")

                val gz = conn.contentEncoding?.contains("gzip", ignoreCase = true) == true
                val raw = conn.inputStream
                val source = if (gz) GZIPInputStream(raw) else raw
                var total = 0L
                var lastReport = 0L
                source.use { input ->
                    FileOutputStream(dest).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            total += n
                            // The callback fires only after more than 1,000,000 new bytes. With
                            // full 64 KB reads, the first calls come at 1,048,576 and 2,097,152
                            // bytes. The final total is returned rather than reported.
                            if (total - lastReport > 1_000_000) { lastReport = total; onProgress(total) }
                        }
                        out.flush()
                    }
                }
                return total
            } finally {
                try { conn.disconnect() } catch (_: Exception) {}
            }
        }
    }
}
