/*
 * Tests Repo.load and the lane, search, favourites, cache and history helpers against the shared
 * server, loading through runBlocking. Most tests start with Robo.source, which serves the list,
 * points Prefs at its URL and resets Repo; load returns null on success or a message string on
 * failure. Prefs changes such as the source type, hideAdult and favourites persist within a test,
 * so the order of steps matters.
 */
package tv.quavetra.player

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepoTest {
    private val server = Robo.server
    /**
     * Two live channels, two movies (one in an "Adult" group) and two episodes of one show listed
     * with E02 first.
     */
    private val list = Robo.m3u(
        "group-title=\"News\",Channel One" to server.url("/live/1.ts"),
        "group-title=\"أخبار\",قناة الأخبار" to server.url("/live/2.ts"),
        "group-title=\"Movies\",Showtime Movie" to server.url("/movie/big.mp4"),
        "group-title=\"Adult\",Hidden Movie" to server.url("/movie/h.mp4"),
        "tvg-logo=\"http://l/show.png\" group-title=\"Drama\",Show S01E02" to server.url("/series/2.mp4"),
        "group-title=\"Drama\",Show S01E01" to server.url("/series/1.mp4"),
    )

    /**
     * force defaults to true, so only an explicit false lets the cache be used.
     */
    private fun load(force: Boolean = true) = runBlocking { Repo.load(Robo.app, force) }

    @Test fun loadsFromAnM3uUrlAndFromAnXtreamLogin() {
        Robo.source(list)
        Prefs.m3uUrl = server.url("/redirect?to=/list.m3u")
        assertNull(load())
        // The list is reached through a redirect, and the final request asked for gzip.
        assertTrue(server.hits.last { it.path == "/list.m3u" }.headers["accept-encoding"]!!.contains("gzip"))
        assertEquals(listOf("Channel One", "قناة الأخبار"), Repo.catalog.live.map { it.name })
        // The groups do not come out in list order: the Arabic group is first.
        assertEquals(listOf("أخبار", "News"), Repo.catalog.liveGroups())
        // hideAdult starts on, so the Adult group's movie is left out.
        assertEquals(listOf("Showtime Movie"), Repo.movies(null).map { it.title })
        // Episodes come out in episode order, although the list had E02 first.
        assertEquals(listOf("Show S01E01", "Show S01E02"), Repo.catalog.series.single().episodes.map { it.name })

        server.account = "user one" to "p&ss"
        Prefs.sourceType = "xtream"
        Prefs.xHost = server.base.removePrefix("http://") + "/"
        Prefs.xUser = "user one"; Prefs.xPass = "p&ss"
        // The login is form-encoded: the space becomes + and & becomes %26.
        assertEquals("${server.base}/get.php?username=user+one&password=p%26ss&type=m3u_plus&output=ts", Prefs.playlistUrl())
        // Without the reset the catalog loaded from the M3U URL would remain.
        Repo.reset(Robo.app)
        assertNull(load())
        assertEquals(2, Repo.live(null).size)
    }

    @Test fun lanesSearchFavouritesAndContinueWatching() {
        Robo.source(list)
        assertNull(load())
        assertEquals(listOf("Channel One"), Repo.live("News").map { it.title })
        assertTrue(Repo.live(null).all { it.isLive })
        val show = Repo.series("Drama").single()
        assertEquals("http://l/show.png", show.image)
        // A query that is one letter after trimming matches nothing.
        assertEquals(emptyList<Card>(), Repo.search(" s "))
        // Matching ignores case and covers movie titles and the series card's title.
        assertEquals(listOf("Showtime Movie", "Show"), Repo.search("SH").map { it.title })
        Prefs.toggleFavorite(show.key)
        Prefs.toggleFavorite(Repo.live("News")[0].key)
        // They are not listed in the order they were toggled.
        assertEquals(listOf("Channel One", "Show"), Repo.favorites().map { it.title })
        val ep = Repo.catalog.series[0].episodes[1]
        Prefs.saveProgress(ep.key, ep.name, "", ep.url, "Show", 60_000, 600_000)
        val cont = Repo.continueWatching().single()
        assertEquals("Show", cont.subtitle)
        assertEquals(ep, cont.entry)
        // 60,000 of 600,000 ms watched gives 0.1.
        assertEquals(0.1f, cont.progress, 0.001f)
    }

    @Test fun cacheIsUsedWhileFreshAndReplacedOnForce() {
        Robo.source(list)
        assertNull(load())
        assertFalse(Repo.cacheIsStale(Robo.app))
        server.playlist = Robo.m3u("group-title=\"X\",Only" to server.url("/live/9.ts"))
        val before = server.count("/list.m3u")
        // A load without force uses the fresh cache and makes no request.
        assertNull(load(force = false))
        assertEquals(before, server.count("/list.m3u"))
        // The cached list still has its two live channels.
        assertEquals(2, Repo.live(null).size)
        assertNull(load(force = true))
        // A forced load fetches the new list.
        assertEquals(listOf("Only"), Repo.live(null).map { it.title })
    }

    @Test fun badAnswersGiveTheirMessageAndKeepTheCache() {
        Robo.source(list)
        assertNull(load())
        val cached = Repo.cacheFile(Robo.app).readText()
        // Each failure must return its own message and leave both the cache file and the loaded
        // catalog unchanged.
        fun fails(url: String, body: String, message: String) {
            Prefs.m3uUrl = server.url(url)
            server.playlist = body
            assertEquals(message, load())
            assertEquals(cached, Repo.cacheFile(Robo.app).readText())
            assertEquals(2, Repo.live(null).size)
        }
        fails("/status/509", "", "المزوّد يرفض الاتصال — قد يكون هناك جهاز آخر يشاهد الآن")
        fails("/status/401", "", "بيانات الدخول مرفوضة من المزوّد")
        fails("/list.m3u", "<!DOCTYPE html><html>login</html>", "المزوّد ردّ بصفحة وليس قائمة — تأكد من الرابط أو بيانات الدخول")
        fails("/list.m3u", "", "المزوّد لم يرسل شيئاً")
        // A JSON body with auth 0 gets the same message as a 401.
        fails("/list.m3u", "{\"user_info\":{\"auth\":0}}", "بيانات الدخول مرفوضة من المزوّد")
        fails("/list.m3u", "just some text\n".repeat(50), "الرد ليس قائمة M3U صالحة")
        // The header and one entry with no URL parse to nothing.
        server.playlist = "#EXTM3U\n#EXTINF:-1,\n"
        assertEquals("القائمة فارغة بعد التحليل", load())
        assertEquals(2, Repo.live(null).size)
    }

    @Test fun adultGroupsGoWhenHideAdultIsOn() {
        Robo.source(list)
        // hideAdult is on without anything setting it.
        assertTrue(Prefs.hideAdult)
        assertNull(load())
        assertEquals(listOf("Showtime Movie"), Repo.movies(null).map { it.title })
        Prefs.hideAdult = false
        assertNull(load())
        assertEquals(listOf("Showtime Movie", "Hidden Movie"), Repo.movies(null).map { it.title })
    }

    @Test fun historyKeepsResumablePositionsNewestFirst() {
        Prefs.saveProgress("a", "A", "", "u", "", 29_000, 600_000)
        // 29 s of progress is not kept as a place to resume.
        assertEquals(0L, Prefs.positionOf("a"))
        Prefs.saveProgress("a", "A", "", "u", "", 31_000, 600_000)
        // 31 s is kept.
        assertEquals(31_000L, Prefs.positionOf("a"))
        Prefs.saveProgress("a", "A", "", "u", "", 520_000, 600_000)
        // 520 of 600 s counts as finished, so the position is dropped.
        assertEquals(0L, Prefs.positionOf("a"))
        // 61 entries, one ms apart so their times differ; a duration of 0 still makes a history
        // entry.
        for (i in 1..61) { Prefs.saveProgress("k$i", "T$i", "", "u$i", "", 40_000, 0); Thread.sleep(1) }
        val h = Prefs.history()
        // History holds 60 entries, newest first, so k1 is dropped.
        assertEquals(60, h.size)
        assertEquals(listOf("k61", "k60"), h.take(2).map { it.key })
        assertEquals("T61", h[0].title)
    }
}
