/*
 * Parses an M3U playlist into a Catalog in one pass. Each #EXTINF line is held until the next
 * non-comment line, which supplies the URL, and the pair becomes an Entry classed as episode,
 * movie or live. Episodes are grouped into series by case-insensitive title in first-seen order,
 * then sorted by season and episode at the end. The number of entries kept before an entry becomes
 * its id, and onProgress receives the running count.
 */
package tv.quavetra.player

import java.io.File

/** Streams an M3U file line by line into a [Catalog]: live channels, movies and series. */
object Playlist {
    /**
     * Matches key="value" pairs whose key is made of word characters and hyphens, such as tvg-logo
     * or group-title.
     */
    private val ATTR = Regex("""([\w-]+)="([^"]*)"""")
    /**
     * Matches an episode marker such as S01E02 or s1 e12 that starts at a word boundary, with up
     * to three season digits and four episode digits.
     */
    private val EPISODE = Regex("""\bS(\d{1,3})\s?E(\d{1,4})""", RegexOption.IGNORE_CASE)
    private val VIDEO_EXT = listOf(".mp4", ".mkv", ".avi")
    private val ADULT = listOf("adult", "xxx", "18+")

    fun buildFromFile(file: File, adult: Boolean, onProgress: (Int) -> Unit): Catalog {
        val live = ArrayList<Entry>()
        val movies = ArrayList<Entry>()
        val series = LinkedHashMap<String, Series>()
        var info: String? = null
        var count = 0
        file.bufferedReader().useLines { lines ->
            for (raw in lines) {
                // Strips a byte-order mark, which can only sit at the start of the first line.
                val line = raw.trim().removePrefix("\uFEFF")
                if (line.isEmpty()) continue
                if (line.startsWith("#EXTINF", ignoreCase = true)) { info = line; continue }
                if (line.startsWith("#")) continue
                // A URL line with no #EXTINF before it is dropped, and a second #EXTINF before a
                // URL replaces the first.
                val head = info ?: continue
                info = null
                val e = entryOf(count.toString(), head, line)
                // With adult set, an entry whose group contains adult, xxx or 18+ in any case is
                // dropped before it is counted, so the ids of kept entries stay consecutive.
                if (adult && ADULT.any { e.group.contains(it, ignoreCase = true) }) continue
                when (e.kind) {
                    Kind.LIVE -> live += e
                    Kind.MOVIE -> movies += e
                    // Because the key is the lowercased title, "Show" and "SHOW" share one Series,
                    // whose title, logo and group come from the first episode seen.
                    Kind.EPISODE -> series.getOrPut(e.seriesTitle.lowercase()) {
                        Series(e.seriesTitle, e.logo, e.group)
                    }.episodes += e
                }
                onProgress(++count)
            }
        }
        // sortWith is stable, so episodes with the same season and number keep their playlist
        // order.
        series.values.forEach { s -> s.episodes.sortWith(compareBy({ it.season }, { it.episode })) }
        return Catalog(live, movies, series.values.toList())
    }

    private fun entryOf(id: String, head: String, url: String): Entry {
        // The name follows the first comma that is not inside a quoted attribute.
        var quoted = false
        var comma = -1
        for (i in head.indices) {
            val c = head[i]
            if (c == '"') quoted = !quoted
            else if (c == ',' && !quoted) { comma = i; break }
        }
        // Attributes are read only before the name's comma. Keys are lowercased, and if a key
        // repeats, its last value wins.
        val attrs = ATTR.findAll(if (comma < 0) head else head.substring(0, comma))
            .associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
        val name = if (comma < 0) "" else head.substring(comma + 1).trim()
        val logo = attrs["tvg-logo"] ?: ""
        val group = attrs["group-title"] ?: ""
        val tvgId = attrs["tvg-id"] ?: ""
        val ep = EPISODE.find(name)
        if (ep != null) {
            // The title is the text before the marker, with separators trimmed; for example, "Show
            // - S01E02" gives "Show", season 1, episode 2. A name that starts with the marker
            // leaves an empty title and falls through to movie or live.
            val title = name.substring(0, ep.range.first).trim { it.isWhitespace() || it in "-_.|:" }
            if (title.isNotEmpty()) {
                return Entry(id, name, url, logo, group, tvgId, Kind.EPISODE, title,
                    ep.groupValues[1].toInt(), ep.groupValues[2].toInt())
            }
        }
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        val kind = if (path.contains("/movie/") || VIDEO_EXT.any { path.endsWith(it) }) Kind.MOVIE else Kind.LIVE
        return Entry(id, name, url, logo, group, tvgId, kind)
    }
}
