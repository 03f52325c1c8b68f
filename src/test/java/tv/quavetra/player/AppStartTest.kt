/*
 * Runs the app's launch path under Robolectric against the test HTTP server from Robo and prints
 * what each screen shows. The first half drives MainActivity's WebView by hand, because
 * Robolectric's WebView loads nothing itself: it checks the requested URL, routes a request
 * through the client's interception, and finishes the page. The second half stores a four-entry
 * playlist as the source, waits for HomeActivity to load it, and clicks through the tabs.
 */
package tv.quavetra.player

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.quavetra.player.Robo.idleUntil
import tv.quavetra.player.Robo.texts

/** The start command: launches the launcher activities with the stand-in serving, prints each screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /** A request as the WebView hands it to its client. */
    class Req(private val url: String, private val headers: Map<String, String> = emptyMap(), private val main: Boolean = true) : WebResourceRequest {
        /**
         * Only the URL, the main-frame flag and the headers vary; the request is always a GET and
         * never a redirect or a user gesture.
         */
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    @Test fun start() {
        Robo.server
        val main = Robo.launch(MainActivity::class.java).get()
        val web = main.findViewById<WebView>(R.id.web)
        println("== MainActivity: ${texts(main.findViewById(R.id.webBusy))}")
        // onCreate must already have pointed the WebView at SiteBridge.BASE.
        assertEquals(SiteBridge.BASE, shadowOf(web).lastLoadedUrl)
        // Before any error, both the retry button and the server button stay hidden.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.busyRetry, R.id.busyServer).map { main.findViewById<View>(it).visibility })
        val client = shadowOf(web).webViewClient
        // The client must answer the request for BASE itself with a non-null response.
        val page = client.shouldInterceptRequest(web, Req(SiteBridge.BASE))!!
        val html = page.data.readBytes().toString(Charsets.UTF_8)
        println("   page ${page.mimeType} ${html.length} bytes: ${Regex("<title>(.*)</title>").find(html)?.groupValues?.get(1)}")
        assertTrue(html.contains("HanzBack"))
        // onPageFinished is called directly, and it must hide the busy box.
        client.onPageFinished(web, SiteBridge.BASE)
        assertEquals(View.GONE, main.findViewById<View>(R.id.webBusy).visibility)
        println("   page finished: busy box hidden, WebView shows the page")

        // Under Playlist's rules, the two S01E names become episodes of one series, "Show", the
        // /movie/ URL becomes a movie, and the .ts URL becomes a live channel.
        Robo.source(Robo.m3u(
            "tvg-id=\"n1\" group-title=\"أخبار\",Channel One" to Robo.server.url("/live/1.ts"),
            "group-title=\"Movies\",A Movie" to Robo.server.url("/movie/a.mp4"),
            "group-title=\"Drama\",Show S01E01" to Robo.server.url("/series/1.mp4"),
            "group-title=\"Drama\",Show S01E02" to Robo.server.url("/series/2.mp4"),
        ))
        val home = Robo.launch(HomeActivity::class.java).get()
        // Loading runs in a coroutine, so the test waits until Repo has a catalog and the loading
        // box is gone.
        idleUntil { Repo.loaded && home.findViewById<View>(R.id.loadingBox).visibility == View.GONE }
        for (nav in listOf(R.id.navHome, R.id.navLive, R.id.navMovies, R.id.navSeries)) {
            home.findViewById<View>(nav).performClick()
            val rows = home.findViewById<RecyclerView>(R.id.categories).adapter!!.itemCount
            val cards = home.findViewById<RecyclerView>(R.id.grid).adapter!!.itemCount
            println("== HomeActivity ${texts(home.findViewById(R.id.pageTitle))}: $rows rows, $cards cards")
        }
        // The two episodes fold into a single series.
        assertEquals(1, Repo.series(null).size)
    }
}
