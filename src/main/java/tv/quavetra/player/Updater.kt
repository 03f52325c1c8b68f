package tv.quavetra.player

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * In-app self-update.
 *
 *  - APK   : exposes the manifest's app info (plus the current version) for the UI.
 *  - Web   : download the site.zip, verify sha256, extract to a staging dir, swap into filesDir/site.
 *
 * Manifest update.json: {app:{...}, notice:{...}, site:{version,url,sha256}}.
 */
object Updater {

    private const val PREFS = "hanz_update"
    private const val KEY_VER = "siteVer"

    /** URL of the update manifest. */
    fun manifestUrl(): String = System.getProperty("hanz.manifest") ?: "https://updates.example/update.json"

    /** Latest update info JSON ("{}" until filled). Filled by [start]. */
    @Volatile
    var info: String = "{}"
        private set

    /**
     * Kick off the manifest check in a background thread; installs a newer site if one is
     * published and calls [onSiteInstalled] after a successful install.
     */
    fun start(ctx: Context, current: Int, onSiteInstalled: () -> Unit) {
        Thread {
            // Any failure ends the check silently, and info keeps its previous value.
            try { work(ctx, current, onSiteInstalled) } catch (e: Exception) {}
        }.start()
    }

    private fun conn(url: String, timeoutMs: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs; readTimeout = timeoutMs
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "HanzTV")
            setRequestProperty("Accept", "*/*")
        }

    private fun work(ctx: Context, current: Int, onSiteInstalled: () -> Unit) {
        val c = conn(manifestUrl(), 12000)
        if (c.responseCode !in 200..299) { c.disconnect(); return }
        val manifest = c.inputStream.readBytes().toString(Charsets.UTF_8)
        c.disconnect()
        val m = JSONObject(manifest)

        // Expose app update info to UI.
        // Include current version + notice if present.
        val info = JSONObject().put("current", current)
        m.optJSONObject("app")?.let { info.put("app", it) }
        m.optJSONObject("notice")?.let { info.put("notice", it) }
        // This is published before the site step, so the UI gets app info even when the site
        // download fails.
        this.info = info.toString()

        // Install the site only when its version differs from the last installed one.
        val site = m.optJSONObject("site") ?: return
        val siteVer = site.optString("version", "")
        val siteUrl = site.optString("url", "")
        if (siteVer.isEmpty()) return
        if (siteUrl.isEmpty()) return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Any difference triggers an install, not only a higher version, so publishing an older
        // version rolls the site back. The version is stored only after a successful install, so a
        // failed one is retried on the next check.
        if (prefs.getString(KEY_VER, "") != siteVer) {
            if (install(ctx, siteUrl, site.optString("sha256", ""))) {
                prefs.edit().putString(KEY_VER, siteVer).apply()
                onSiteInstalled()
            }
        }
    }

    /** Download site.zip, verify sha256, replace filesDir/site. */
    private fun install(ctx: Context, url: String, sha: String): Boolean {
        val tmp = File(ctx.cacheDir, "site.zip")
        val c = conn(url, 40000)
        if (c.responseCode !in 200..299) { c.disconnect(); return false }
        tmp.outputStream().use { out -> c.inputStream.use { it.copyTo(out) } }
        c.disconnect()
        // An empty or missing sha256 always refuses the install, so the manifest must publish a
        // digest. The hex comparison ignores case.
        if (sha.isEmpty() || !sha.equals(sha256(tmp), true)) { tmp.delete(); return false }

        // Extract to a staging dir with zip-slip guard, then atomic-ish swap.
        val staging = File(ctx.filesDir, "site.new").apply { deleteRecursively(); mkdirs() }
        ZipInputStream(tmp.inputStream()).use { zin ->
            var e = zin.nextEntry
            while (e != null) {
                val name = e.name.replace('\\', '/').trimStart('/')
                // Leading slashes are stripped, and any name containing "..", even "a..b", is
                // skipped, which keeps every write under staging.
                if (name.isNotEmpty() && !name.contains("..")) {
                    val out = File(staging, name)
                    if (e.isDirectory) out.mkdirs()
                    else { out.parentFile?.mkdirs(); out.outputStream().use { zin.copyTo(it) } }
                }
                zin.closeEntry(); e = zin.nextEntry
            }
        }
        tmp.delete()
        // A package without a top-level index.html is discarded and the current site is left in
        // place.
        if (!File(staging, "index.html").isFile) { staging.deleteRecursively(); return false }

        val live = File(ctx.filesDir, "site")
        val backup = File(ctx.filesDir, "site.old")
        backup.deleteRecursively()
        // If the live directory cannot be moved aside, it is deleted so that the staging rename
        // has a free target.
        if (live.exists() && !live.renameTo(backup)) live.deleteRecursively()
        val ok = staging.renameTo(live)
        backup.deleteRecursively()
        return ok
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { val b = ByteArray(8192); var n = it.read(b)
            while (n > 0) { md.update(b, 0, n); n = it.read(b) } }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
