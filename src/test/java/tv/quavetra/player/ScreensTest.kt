/*
 * Drives the setup, home and series screens under Robolectric with the shared server as the
 * source. The helpers click a view and then drain the main looper, and lay RecyclerViews out at
 * 1920×1080 so view holders exist to read. Screens start other screens only through recorded
 * intents, which Robo.nextStarted pops and the tests check for class names and extras. Catalog
 * data comes from Repo once it is loaded, and saved progress and favourites from Prefs.
 */
package tv.quavetra.player

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.quavetra.player.Robo.idleUntil
import tv.quavetra.player.Robo.texts

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val server = Robo.server
    private val list = Robo.m3u(
        "group-title=\"News\",Channel One" to server.url("/live/1.ts"),
        "group-title=\"أخبار\",قناة" to server.url("/live/2.ts"),
        "group-title=\"Films\",Showtime" to server.url("/movie/7.mp4"),
        "tvg-logo=\"http://l/show.png\" group-title=\"Drama\",Show S01E01" to server.url("/series/1.mp4"),
        "group-title=\"Drama\",Show S01E02" to server.url("/series/2.mp4"),
        "group-title=\"Drama\",Show S02E01" to server.url("/series/3.mp4"),
    )

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Clicks are followed by draining the main looper so the work they post has run before the
     * next assert.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun Activity.list(id: Int): RecyclerView = findViewById<RecyclerView>(id).also {
        shadowOf(Looper.getMainLooper()).idle()
        // Without a measure and layout no view holders exist, and item() would fail on its !!.
        it.measure(0, 0); it.layout(0, 0, 1920, 1080)
    }
    /**
     * Works only for positions that are laid out; otherwise the !! throws.
     */
    private fun RecyclerView.item(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView
    private fun RecyclerView.texts() = (0 until adapter!!.itemCount).map { texts(item(it)) }

    @Test fun setupSavesTheSourceLoadsAndOpensHome() {
        val a = Robo.launch(SetupActivity::class.java).get()
        // Saving with no fields filled shows the setup note and stores no source.
        a.click(R.id.saveBtn)
        assertEquals(a.getString(R.string.setup_note), a.text(R.id.statusText))
        assertFalse(Prefs.hasSource)

        server.playlist = list
        a.findViewById<EditText>(R.id.inM3u).setText(server.url("/list.m3u"))
        a.click(R.id.saveBtn)
        // Setup finishes only once the list has loaded, which happens on another thread, so the
        // test polls.
        idleUntil { a.isFinishing }
        assertEquals(HomeActivity::class.java.name, Robo.nextStarted()!!.component!!.className)
        assertEquals(server.url("/list.m3u"), Prefs.m3uUrl)

        a.click(R.id.typeXtream)
        // Choosing xtream shows the one-connection note.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.oneConnNote).visibility)
        server.account = "u" to "right"
        a.findViewById<EditText>(R.id.inHost).setText(server.base)
        a.findViewById<EditText>(R.id.inUser).setText("u")
        a.findViewById<EditText>(R.id.inPass).setText("wrong")
        a.click(R.id.saveBtn)
        // The wrong password gets the same message as a 401 in RepoTest.
        idleUntil { a.text(R.id.statusText) == "بيانات الدخول مرفوضة من المزوّد" }
    }

    @Test fun setupExtrasToggleAdultAndClearHistory() {
        Robo.source(list)
        Prefs.saveProgress("k", "T", "", "u", "", 40_000, 0)
        val a = Robo.launch(SetupActivity::class.java).get()
        // The extras box is shown once a source exists.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.extraBox).visibility)
        val before = a.text(R.id.adultBtn)
        a.click(R.id.adultBtn)
        // One click turns hideAdult off from its default of on and changes the button's label.
        assertFalse(Prefs.hideAdult)
        assertTrue(before != a.text(R.id.adultBtn))
        a.click(R.id.clearHistBtn)
        assertEquals(emptyList<HistoryItem>(), Prefs.history())
    }

    @Test fun homeWithoutASourceOpensSetup() {
        // An empty M3U URL means no source.
        Prefs.m3uUrl = ""
        val a = Robo.launch(HomeActivity::class.java).get()
        assertEquals(SetupActivity::class.java.name, Robo.nextStarted()!!.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test fun homeBrowsesLanesSearchAndOpensCards() {
        Robo.source(list)
        val a = Robo.launch(HomeActivity::class.java).get()
        // Waits until both Repo has loaded and the loading box is gone.
        idleUntil { Repo.loaded && a.findViewById<View>(R.id.loadingBox).visibility == View.GONE }
        a.click(R.id.navLive)
        assertEquals(a.getString(R.string.tab_live), a.text(R.id.pageTitle))
        val rows = a.list(R.id.categories)
        // A fixed first row comes ahead of the two groups, which keep the order liveGroups gives.
        assertEquals(listOf(listOf("الكل"), listOf("أخبار"), listOf("News")), rows.texts())
        assertEquals(2, a.list(R.id.grid).adapter!!.itemCount)
        // Row 2 is the News group, so only Channel One is left; a live card shows a dot, the name
        // and the group.
        rows.item(2).performClick()
        assertEquals(listOf(listOf("●", "Channel One", "News")), a.list(R.id.grid).texts())
        a.click(R.id.navMovies)
        assertEquals(listOf(listOf("Showtime", "Films")), a.list(R.id.grid).texts())
        a.list(R.id.grid).item(0).performClick()
        // Opening a movie card starts the player with the movie's URL as the "url" extra.
        assertEquals(server.url("/movie/7.mp4"), Robo.nextStarted()!!.getStringExtra("url"))
        a.list(R.id.grid).item(0).performLongClick()
        a.click(R.id.navSearch)
        a.findViewById<EditText>(R.id.searchInput).setText("s")
        // A single letter finds nothing, so the empty text shows.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyText).visibility)
        a.findViewById<EditText>(R.id.searchInput).setText("sh")
        // Two letters match a movie and a show.
        assertEquals(listOf("Showtime", "Show"), a.list(R.id.grid).texts().map { it[0] })
        a.click(R.id.navSeries)
        a.list(R.id.grid).item(0).performClick()
        assertEquals(SeriesActivity::class.java.name, Robo.nextStarted()!!.component!!.className)

        val ep = Repo.catalog.series[0].episodes[0]
        // 60 s saved on the first episode gives a continue-watching card on Home.
        Prefs.saveProgress(ep.key, ep.name, "", ep.url, "Show", 60_000, 600_000)
        a.click(R.id.navHome)
        assertEquals(listOf(listOf("Show S01E01", "Show")), a.list(R.id.grid).texts())
        // On Home, category row 1 switches the grid to the movie.
        a.list(R.id.categories).item(1).performClick()
        assertEquals(listOf(listOf("Showtime", "Films")), a.list(R.id.grid).texts())
    }

    @Test fun seriesPageListsSeasonsEpisodesAndOpensThePlayer() {
        Robo.source(list)
        val home = Robo.launch(HomeActivity::class.java).get()
        idleUntil { Repo.loaded }
        val s = Repo.catalog.series[0]
        // 65 s saved on the second episode of season 1.
        Prefs.saveProgress(s.episodes[1].key, "", "", "", "Show", 65_000, 600_000)
        SeriesActivity.open(home, "show")
        val a = Robo.launch(SeriesActivity::class.java, Robo.nextStarted()).get()
        // The meta line counts 3 episodes and 2 seasons, then the group.
        assertEquals("3 حلقة · 2 موسم · Drama", a.text(R.id.seriesMeta))
        val seasons = a.list(R.id.seasons)
        assertEquals(2, seasons.adapter!!.itemCount)
        // The episode with saved progress shows its stop point, 65 s as 1:05, instead of its name.
        assertEquals(listOf(listOf("Episode 1", "Show S01E01"), listOf("Episode 2", "توقفت عند 1:05")), a.list(R.id.episodes).texts())
        val fav = a.text(R.id.favBtn)
        a.click(R.id.favBtn)
        // The toggle saves the favourite and changes the button's label.
        assertTrue(Prefs.isFavorite(s.key) && fav != a.text(R.id.favBtn))
        a.list(R.id.seasons).item(1).performClick()
        val eps = a.list(R.id.episodes)
        assertEquals(listOf(listOf("Episode 1", "Show S02E01")), eps.texts())
        eps.item(0).performClick()
        val i = Robo.nextStarted()!!
        // The player intent carries the season 2 episode's URL and the show's logo as "image".
        assertEquals(server.url("/series/3.mp4") to "http://l/show.png", i.getStringExtra("url") to i.getStringExtra("image"))
    }
}
