/*
 * Keeps the app's single in-memory catalog and the on-disk playlist cache it is built from. load
 * runs on the IO dispatcher. When forced, or when the cache file is missing or empty, it downloads
 * into a temporary file, checks its head, swaps it into place and stamps Prefs.cachedAt; it then
 * parses the cache into a Catalog and publishes it. The live, movies, series, favorites, search,
 * continueWatching and findByKey methods all read whatever catalog is current, which is
 * Catalog.EMPTY until a load succeeds or after reset.
 */
package tv.quavetra.player

import android.content.Context
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Repo {

    /**
     * Replaced as a whole and volatile, so other threads see each newly published catalog.
     */
    @Volatile
    var catalog: Catalog = Catalog.EMPTY
        private set

    @Volatile
    var loaded = false
        private set

    private const val CACHE_FILE = "playlist.m3u"

    /**
     * Twelve hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    private const val FRESH_MS = 12L * 60 * 60 * 1000

    fun cacheFile(ctx: Context) = File(ctx.filesDir, CACHE_FILE)

    fun hasCache(ctx: Context): Boolean {
        val f = cacheFile(ctx)
        return f.exists() && f.length() > 0
    }

    /**
     * Only the stored timestamp is compared, not the file's own modification time; after reset
     * cachedAt is 0, so this reports stale.
     */
    fun cacheIsStale(ctx: Context): Boolean = System.currentTimeMillis() - Prefs.cachedAt > FRESH_MS

    fun reset(ctx: Context) {
        catalog = Catalog.EMPTY
        loaded = false
        try { cacheFile(ctx).delete() } catch (_: Exception) {}
        Prefs.cachedAt = 0L
    }

    /**
     * Returns null on success, otherwise a user-facing message; the caught exceptions become
     * messages instead of being thrown.
     */
    suspend fun load(ctx: Context, force: Boolean, onProgress: (String) -> Unit = {}): String? =
        withContext(Dispatchers.IO) {
            val target = cacheFile(ctx)
            try {
                // Without force, an existing non-empty cache is reused whatever its age;
                // cacheIsStale is separate and is not consulted here.
                if (force || !target.exists() || target.length() == 0L) {
                    val url = Prefs.playlistUrl()
                    if (url.isBlank()) return@withContext "لم يُضبط مصدر القنوات"
                    // Downloading to a separate file means a rejected download leaves the previous
                    // cache file untouched.
                    val tmp = File(ctx.filesDir, "playlist.tmp")
                    onProgress("جارٍ التنزيل من المزوّد…")
                    // Progress is shown in whole megabytes by integer division, so 2,500,000 bytes
                    // shows 2.
                    Http.download(url, tmp) { bytes ->
                        onProgress("جارٍ التنزيل… ${bytes / 1_000_000} ميقا")
                    }
                    val bad = sanityCheck(tmp)
                    if (bad != null) { tmp.delete(); return@withContext bad }
                    if (target.exists()) target.delete()
                    if (!tmp.renameTo(target)) {
                        tmp.delete()
                        return@withContext "تعذّر حفظ القائمة على التلفزيون"
                    }
                    // Written only after the rename succeeds, so the timestamp matches a file that
                    // was actually saved.
                    Prefs.cachedAt = System.currentTimeMillis()
                }
                onProgress("جارٍ تجهيز القائمة…")
                // Parse progress is forwarded only at every 10,000th entry, for example 10,000 and
                // 20,000.
                val cat = Playlist.buildFromFile(
                    file = target,
                    adult = Prefs.hideAdult,
                    onProgress = { n -> if (n % 10_000 == 0) onProgress("جارٍ تجهيز القائمة… $n") }
                )
                // On an empty parse the previous catalog and loaded flag stay as they were, while
                // the new file remains in the cache.
                if (cat.isEmpty) return@withContext "القائمة فارغة بعد التحليل"
                catalog = cat
                loaded = true
                null
            } catch (oom: OutOfMemoryError) {
                // Only this handler clears the catalog; the other failures leave the previously
                // published catalog in place.
                catalog = Catalog.EMPTY; loaded = false
                "القائمة أكبر من ذاكرة التلفزيون. استخدم رابطاً يحتوي القنوات فقط، أو قلّل التصنيفات من عند المزوّد."
            } catch (e: Http.HttpException) {
                when (e.code) {
                    401, 403 -> "بيانات الدخول مرفوضة من المزوّد"
                    509, 512 -> "المزوّد يرفض الاتصال — قد يكون هناك جهاز آخر يشاهد الآن"
                    else -> e.message ?: "تعذّر الوصول إلى المزوّد"
                }
            } catch (e: SocketTimeoutException) {
                "انتهت المهلة — المزوّد لم يستجب"
            } catch (e: UnknownHostException) {
                "لا يوجد اتصال بالإنترنت"
            } catch (e: Exception) {
                e.message ?: "خطأ غير متوقع"
            }
        }

    // Looks at the head of the downloaded file; returns an error message, or null if it looks like an M3U list.
    private fun sanityCheck(file: File): String? {
        if (!file.exists() || file.length() == 0L) return "المزوّد لم يرسل شيئاً"
        val head = StringBuilder()
        file.inputStream().use { ins ->
            val buf = ByteArray(8192)
            var total = 0
            // Reads 8,192-byte chunks until 32,768 bytes (four full chunks) or end of file; each
            // chunk is decoded on its own, which cannot split the ASCII markers searched for.
            while (total < 32_768) {
                val r = ins.read(buf)
                if (r < 0) break
                head.append(String(buf, 0, r, Charsets.UTF_8))
                total += r
                // Stops at the first chunk containing the marker, so a typical playlist costs one
                // read.
                if (head.contains("#EXTINF")) return null
            }
        }
        val h = head.toString()
        if (h.contains("#EXTINF")) return null
        if (h.contains("<html", ignoreCase = true) || h.contains("<!DOCTYPE", true)) {
            return "المزوّد ردّ بصفحة وليس قائمة — تأكد من الرابط أو بيانات الدخول"
        }
        // A short body under 500 characters mentioning auth is treated as a login rejection;
        // anything longer gets the generic message.
        return if (h.contains("auth", ignoreCase = true) && h.length < 500)
            "بيانات الدخول مرفوضة من المزوّد"
        else "الرد ليس قائمة M3U صالحة"
    }

    private fun cardOf(e: Entry) = Card(
        key = e.key, title = e.name, subtitle = e.group,
        image = e.logo, isLive = e.kind == Kind.LIVE, entry = e, series = null
    )

    private fun cardOf(s: Series) = Card(
        key = s.key, title = s.title, subtitle = "${s.episodes.size} حلقة",
        image = s.logo, isLive = false, entry = null, series = s
    )

    /**
     * A null group returns every item; otherwise the group must match exactly.
     */
    fun live(group: String?) = catalog.live
        .filter { group == null || it.group == group }
        .map(::cardOf)

    fun movies(group: String?) = catalog.movies
        .filter { group == null || it.group == group }
        .map(::cardOf)

    fun series(group: String?) = catalog.series
        .filter { group == null || it.group == group }
        .map(::cardOf)

    /**
     * Results follow catalog order (live, then movies, then series), not the order the keys were
     * saved.
     */
    fun favorites(): List<Card> {
        val keys = Prefs.favoriteKeys()
        if (keys.isEmpty()) return emptyList()
        val out = ArrayList<Card>()
        catalog.live.forEach { if (it.key in keys) out += cardOf(it) }
        catalog.movies.forEach { if (it.key in keys) out += cardOf(it) }
        catalog.series.forEach { if (it.key in keys) out += cardOf(it) }
        return out
    }

    /**
     * Keeps only partly watched items: progress strictly between 1% and 95%.
     */
    fun continueWatching(): List<Card> = Prefs.history()
        .filter { it.progress > 0.01f && it.progress < 0.95f }
        .map { h ->
            val e = findByKey(h.key)
            // When the key is no longer in the catalog, a fallback movie Entry is built from the
            // history record with blank extra fields.
            Card(
                key = h.key, title = h.title,
                subtitle = if (h.seriesTitle.isNotBlank()) h.seriesTitle else percent(h.progress),
                image = h.image, isLive = false, entry = e ?: Entry(h.key, h.title, h.url, h.image, "", "", Kind.MOVIE),
                series = null, progress = h.progress
            )
        }

    /**
     * Truncates rather than rounds: 0.456 becomes 45.6 and shows "45%".
     */
    private fun percent(p: Float) = "${(p * 100).toInt()}%"

    fun findByKey(key: String): Entry? {
        catalog.live.firstOrNull { it.key == key }?.let { return it }
        catalog.movies.firstOrNull { it.key == key }?.let { return it }
        // Only episodes are matched here; a series' own key is never returned.
        for (s in catalog.series) s.episodes.firstOrNull { it.key == key }?.let { return it }
        return null
    }

    fun search(query: String): List<Card> {
        val q = query.trim()
        // Fewer than two characters after trimming returns nothing.
        if (q.length < 2) return emptyList()
        val out = ArrayList<Card>()
        catalog.movies.forEach { if (it.name.contains(q, true)) out += cardOf(it) }
        catalog.series.forEach { if (it.title.contains(q, true)) out += cardOf(it) }
        catalog.live.forEach { if (it.name.contains(q, true)) out += cardOf(it) }
        // Every match is gathered before the cap of 400, so movies fill the list first, then
        // series, then live channels.
        return out.take(400)
    }
}
