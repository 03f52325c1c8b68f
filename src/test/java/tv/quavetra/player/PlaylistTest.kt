/*
 * Checks Playlist.buildFromFile on M3U text written to a temporary file. The first test covers
 * sorting entries into live, movies and series, reading their attributes, merging episodes of one
 * show and reporting progress once per entry; the second covers picking movies by file extension
 * and dropping adult groups when the flag is set.
 */
package tv.quavetra.player

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PlaylistTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes the text to l.m3u in a fresh temporary folder, then parses it with the given flag and
     * progress callback.
     */
    private fun build(text: String, adult: Boolean = false, progress: (Int) -> Unit = {}) =
        Playlist.buildFromFile(File(tmp.root, "l.m3u").apply { writeText(text) }, adult, progress)

    @Test fun sortsEntriesIntoTheThreeLanes() {
        val seen = ArrayList<Int>()
        val cat = build(Robo.m3u(
            "tvg-id=\"one\" tvg-logo=\"http://x/1.png\" group-title=\"News, World\",Channel One" to "http://h/live/u/p/1.ts",
            "group-title=\"Films\",The Film" to "http://h/movie/u/p/7.mkv?token=1",
            "tvg-logo=\"http://x/s.png\" group-title=\"Drama\",My Show S01 E02" to "http://h/series/u/p/12.mp4",
            "group-title=\"Other\",my show s01e01" to "http://h/series/u/p/11.mp4",
        ), progress = { seen += it })
        assertEquals(listOf("Channel One"), cat.live.map { it.name })
        assertEquals("News, World", cat.live[0].group)
        assertEquals("one", cat.live[0].tvgId)
        assertEquals("http://x/1.png", cat.live[0].logo)
        assertEquals(listOf("The Film"), cat.movies.map { it.name })
        // Both episodes make one show even though case, spacing and group differ; the title and
        // group come from the "My Show S01 E02" entry.
        val show = cat.series.single()
        assertEquals("My Show", show.title)
        assertEquals("Drama", show.group)
        assertEquals(listOf(1, 2), show.episodes.map { it.episode })
        // The key is built from the lower-cased title and season x episode.
        assertEquals("e:my show:1x2", show.episodes[1].key)
        // Progress is reported once per entry, counting 1 to 4.
        assertEquals(listOf(1, 2, 3, 4), seen)
    }

    @Test fun movieByExtensionAndAdultGroupsLeftOutWhenAsked() {
        val text = Robo.m3u(
            "group-title=\"Cinema\",Clip" to "http://h/v/clip.AVI",
            "group-title=\"XXX Adult\",Hidden" to "http://h/live/9.ts",
            "group-title=\"18+ Movies\",Late" to "http://h/movie/9.mp4",
        )
        // The .AVI path counts as a movie despite its case; with the flag off the "18+ Movies"
        // entry stays.
        assertEquals(listOf("Clip", "Late"), build(text).movies.map { it.name })
        val kept = build(text, adult = true)
        assertEquals(listOf("Clip"), kept.movies.map { it.name })
        // With the flag set, the XXX live entry is gone as well.
        assertEquals(0, kept.live.size)
    }
}
