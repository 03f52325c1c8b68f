/*
 * Robolectric tests drive MainActivity's WebView home without a real page load: requests go
 * straight into the WebView client's shouldInterceptRequest and lifecycle callbacks, so each test
 * sees exactly what SiteBridge answers for a URL under SiteBridge.BASE. The JavaScript interface
 * registered as HanzNative is taken from the shadow WebView and called directly to cover playback
 * hand-off, language, version and APK installs. Outgoing requests go to a local HTTP server from
 * Robo, whose hit log lets tests count requests and read their headers. Updater and install work
 * runs on background threads, so tests wait for the server to see a request, then join those
 * threads and idle the main looper before asserting.
 */
package tv.quavetra.player

import android.content.Context
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.quavetra.player.AppStartTest.Req
import tv.quavetra.player.Robo.idleUntil
import tv.quavetra.player.Robo.server
import tv.quavetra.player.Robo.texts

/** Web home: MainActivity, SiteBridge, HanzNative, Updater and the crash catcher, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class WebTest {

    private fun web(a: MainActivity): WebView = a.findViewById(R.id.web)
    /**
     * The bare server reference evaluates Robo.server before the activity launches, so whatever
     * that setup does is in place before MainActivity's own startup requests.
     */
    private fun main(): MainActivity { server; return Robo.launch(MainActivity::class.java).get() }
    /**
     * Calls the client's interception hook directly with a Req; a null result means SiteBridge
     * declines the URL and the WebView would fetch it itself.
     */
    private fun get(a: MainActivity, url: String, h: Map<String, String> = emptyMap()): WebResourceResponse? =
        shadowOf(web(a)).webViewClient.shouldInterceptRequest(web(a), Req(url, h))
    /**
     * Reads the response stream to its end, so each response body can be read only once.
     */
    private fun body(r: WebResourceResponse) = r.data.readBytes().toString(Charsets.UTF_8)
    private fun api(a: MainActivity, route: String, target: String, h: Map<String, String> = emptyMap()) =
        get(a, SiteBridge.BASE + "api/$route?url=" + Uri.encode(server.url(target)), h)!!
    /**
     * Runs every task queued on the main looper, which is where results posted from worker threads
     * land.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the app's worker threads (those running code of [cls]) to end. */
    private fun joinWorkers(cls: String) = Thread.getAllStackTraces()
        .filter { (t, st) -> t != Thread.currentThread() && st.any { it.className.startsWith("tv.quavetra.player.$cls") } }
        .keys.forEach { it.join(30_000) }

    /**
     * The busy panel shows loading text until the first page finishes, and only a main-frame error
     * switches it to the error state.
     */
    @Test fun webHomeLoadsShowsErrorRetriesAndAsksPageOnBack() {
        val a = main()
        val w = web(a); val sw = shadowOf(w); val client = sw.webViewClient
        val busy = a.findViewById<View>(R.id.webBusy)
        assertEquals(SiteBridge.BASE, sw.lastLoadedUrl)
        val page = get(a, SiteBridge.BASE)!!
        assertEquals("text/html", page.mimeType)
        assertTrue(body(page).contains("window.HanzBack"))
        assertEquals(View.VISIBLE, busy.visibility)

        // A failed sub-resource (main = false) leaves the loading text; only the main-frame error
        // that follows shows the cannot-reach text with retry and change-server buttons.
        client.onReceivedError(w, Req(SiteBridge.BASE + "x.png", main = false), null)
        assertEquals(listOf(a.getString(R.string.loading)), texts(busy))
        client.onReceivedError(w, Req(SiteBridge.BASE), null)
        val error = listOf(a.getString(R.string.cant_reach), a.getString(R.string.retry), a.getString(R.string.change_server))
        assertEquals(error, texts(busy))
        client.onPageFinished(w, SiteBridge.BASE)   // a failed load finishes too: the error stays
        assertEquals(error, texts(busy))

        // Loading about:blank first means the following lastLoadedUrl check proves Retry reloaded
        // BASE rather than reading the earlier value.
        w.loadUrl("about:blank")
        a.findViewById<View>(R.id.busyRetry).performClick()
        assertEquals(SiteBridge.BASE, sw.lastLoadedUrl)
        assertEquals(listOf(a.getString(R.string.loading)), texts(busy))
        // A clean start followed by finish, with no error between them, hides the busy panel.
        client.onPageStarted(w, SiteBridge.BASE, null); client.onPageFinished(w, SiteBridge.BASE)
        assertEquals(View.GONE, busy.visibility)

        // Back is first offered to the page by evaluating HanzBack(); the callback value decides
        // the outcome: "1" means the page handled it and the activity stays, "0" lets the activity
        // finish.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(sw.lastEvaluatedJavascript.contains("HanzBack()"))
        sw.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertFalse(a.isFinishing)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        sw.lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertTrue(a.isFinishing)

        // URLs under BASE stay in the WebView (false); any other URL is overridden and handed to
        // an outside activity, seen as the next started intent.
        assertFalse(client.shouldOverrideUrlLoading(w, Req(SiteBridge.BASE + "more")))
        assertTrue(client.shouldOverrideUrlLoading(w, Req("https://other.example/x")))   // not here, with HanzNative
        assertEquals("https://other.example/x", Robo.nextStarted()!!.dataString)
    }

    /**
     * Once filesDir/site exists its files are served for BASE; script, style and HTML responses
     * carry Cache-Control no-store, the PNG carries none.
     */
    @Test fun siteBridgeServesOtaFirstWithTypesAndLocalApi() {
        val a = main()
        val ota = File(a.filesDir, "site").apply { mkdirs() }
        File(ota, "index.html").writeText("<p>ota</p>")
        File(ota, "app.js").writeText("x()")
        File(ota, "s.css").writeText("p{}")
        File(ota, "logo.png").writeText("png")
        val index = get(a, SiteBridge.BASE)!!
        assertEquals("<p>ota</p>", body(index))
        for ((path, mime) in listOf("index.html" to "text/html", "app.js" to "application/javascript", "s.css" to "text/css")) {
            val r = get(a, SiteBridge.BASE + path)!!
            assertEquals(path, mime, r.mimeType)
            assertEquals(path, "no-store", r.responseHeaders["Cache-Control"])
        }
        val png = get(a, SiteBridge.BASE + "logo.png")!!
        assertEquals("image/png", png.mimeType)
        assertNull(png.responseHeaders["Cache-Control"])
        assertEquals(404, get(a, SiteBridge.BASE + "none.js")!!.statusCode)
        // secret.txt sits one level above the site folder, so an encoded ../ must not reach it and
        // the request gets 404.
        File(a.filesDir, "secret.txt").writeText("private")
        assertEquals(404, get(a, SiteBridge.BASE + "..%2Fsecret.txt")!!.statusCode)

        // api/health answers ok, api/local lists no files here, an unknown api route is 404, and a
        // URL outside BASE returns null.
        assertTrue(JSONObject(body(get(a, SiteBridge.BASE + "api/health")!!)).getBoolean("ok"))
        assertEquals(0, JSONObject(body(get(a, SiteBridge.BASE + "api/local")!!)).getJSONArray("files").length())
        assertEquals(404, get(a, SiteBridge.BASE + "api/x")!!.statusCode)
        assertNull(get(a, "https://other.example/index.html"))
    }

    @Test fun siteBridgeFetchStreamProbeResolve() {
        val a = main()
        server.media["page.txt"] = "hello".toByteArray()
        server.media["clip.bin"] = ByteArray(10) { it.toByte() }
        val page = api(a, "fetch", "/media/page.txt")
        assertEquals(200 to "hello", page.statusCode to body(page))
        // Taking the hit count first isolates this request's tries: a 403 upstream yields exactly
        // two requests with different User-Agent prefixes, and the bridge answers 502.
        val hits = server.hits.size
        assertEquals(502, api(a, "fetch", "/status/403").statusCode)
        assertEquals(listOf("VLC", "Mozilla"), server.hits.drop(hits).map { it.headers["user-agent"]!!.substringBefore('/') })

        // The page's Range header is forwarded upstream, and the 206 with its Content-Range comes
        // back unchanged: bytes 2-5 of the 10-byte clip are 2, 3, 4, 5.
        val s = api(a, "stream", "/media/clip.bin", mapOf("Range" to "bytes=2-5"))
        assertEquals("bytes=2-5", server.hits.last().headers["range"])
        assertEquals(206, s.statusCode)
        assertEquals("bytes 2-5/10", s.responseHeaders["Content-Range"])
        assertEquals("bytes", s.responseHeaders["Accept-Ranges"])
        assertEquals(listOf<Byte>(2, 3, 4, 5), s.data.readBytes().toList())

        // probe follows the 302 and reports the final URL; a 206 there shows probe itself sent a
        // Range header, since the media route answers 206 only when one is present.
        val p = JSONObject(body(api(a, "probe", "/redirect?to=/media/clip.bin")))
        assertEquals(true, p.getBoolean("ok")); assertEquals(206, p.getInt("status"))
        assertEquals(server.url("/media/clip.bin"), p.getString("finalUrl"))

        // resolve reports its try count and the server hit count must agree: a 509 is tried once,
        // a 404 four times.
        for ((code, tries) in listOf(509 to 1, 404 to 4)) {
            val before = server.count("/status/$code")
            val r = JSONObject(body(api(a, "resolve", "/status/$code")))
            assertEquals(false, r.getBoolean("ok")); assertEquals(code, r.getInt("status"))
            assertEquals(tries, r.getInt("tries")); assertEquals(tries, server.count("/status/$code") - before)
        }
    }

    @Test fun siteBridgeTmdbPassesThroughThenBreaks() {
        val a = main()
        try {
            // The query is decoded on the way through, so q=a%20b arrives as "a b", and the path
            // keeps its /api/tmdb prefix, meaning the bridge appends the path unchanged to the
            // hanz.meta base.
            val r = get(a, SiteBridge.BASE + "api/tmdb/movie/5?q=a%20b&lang=ar")!!
            val j = JSONObject(body(r))
            assertEquals(200, r.statusCode)
            assertEquals("/api/tmdb/movie/5", j.getString("path"))
            assertEquals("a b", j.getJSONObject("query").getString("q"))
            assertEquals("ar", j.getJSONObject("query").getString("lang"))

            System.setProperty("hanz.meta", server.url("/status/404"))   // an answer, not an outage
            // The server reads the code before the next slash, so /status/404/api/tmdb/tv/0
            // answers 404; the bridge returns 502 yet the very next call with a working base
            // succeeds.
            assertEquals(502, get(a, SiteBridge.BASE + "api/tmdb/tv/0")!!.statusCode)
            System.setProperty("hanz.meta", server.base)
            assertEquals(200, get(a, SiteBridge.BASE + "api/tmdb/tv/1")!!.statusCode)

            // A 503 marks the meta service down: the following call also fails with "meta offline"
            // and no request reaches the server, even though hanz.meta points back at a working
            // base.
            System.setProperty("hanz.meta", server.url("/status/503"))
            val down = get(a, SiteBridge.BASE + "api/tmdb/tv/1")!!
            assertEquals(502, down.statusCode); assertTrue(body(down).contains("meta offline"))
            System.setProperty("hanz.meta", server.base)
            val calls = server.count("/api/tmdb") + server.count("/status/503")
            val again = get(a, SiteBridge.BASE + "api/tmdb/tv/1")!!
            assertEquals(502, again.statusCode); assertTrue(body(again).contains("meta offline"))
            assertEquals(calls, server.count("/api/tmdb") + server.count("/status/503"))
        } finally {
            System.setProperty("hanz.meta", server.base)
            // metaDownUntil is static, shared by every test in the process; zeroing it keeps the
            // outage window from leaking into later tests.
            SiteBridge::class.java.getDeclaredField("metaDownUntil").apply { isAccessible = true }.setLong(null, 0L)
        }
    }

    @Test fun bridgePlayHandsQueueAndSeasonAndGetsPositionBack() {
        server
        // The controller is kept so MainActivity can be paused while the player runs and resumed
        // afterwards, which is when the position is reported back.
        val mc = Robo.launch(MainActivity::class.java)
        val a = mc.get(); val sw = shadowOf(web(a))
        sw.webViewClient.onPageFinished(web(a), SiteBridge.BASE)
        val nat = sw.getJavascriptInterface("HanzNative") as MainActivity.Bridge
        fun items(vararg k: String) = JSONArray(k.map { JSONObject().put("url", server.url("/media/$it.mp4")).put("title", "T $it").put("key", it) }).toString()
        // queue and season store items that the PlayerActivity started by play picks up: the queue
        // holds e3, and the e1 to e3 list backs the episodes option list.
        nat.queue(items("e3"))
        nat.season(items("e1", "e2", "e3"), 1)
        // The key e'2 contains a quote so the return callback's escaping is exercised.
        nat.play(server.url("/media/e2.mp4"), "Show · E2", "img", "e'2", false, 42_000, "tl", "bd")
        val i = Robo.nextStarted()!!
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        assertEquals(server.url("/media/e2.mp4"), i.getStringExtra("url"))
        assertEquals("Show · E2", i.getStringExtra("title"))
        assertEquals("e'2", i.getStringExtra("key"))
        assertEquals(42_000L, i.getLongExtra("resume", -1))
        assertEquals("tl" to "bd", i.getStringExtra("tlogo") to i.getStringExtra("backdrop"))

        // Stopping MainActivity before the player runs mirrors leaving it; restarting it after the
        // player is destroyed triggers HanzOnReturn.
        mc.pause().stop()
        val pc = Robolectric.buildActivity(PlayerActivity::class.java, i).setup()
        val p = pc.get()
        assertEquals(listOf(server.url("/media/e3.mp4")), p.queue.map { it.url })
        p.window.decorView.findViewWithTag<View>("eps").performClick()
        assertEquals(listOf("T e1", "T e2", "T e3"), texts(p.findViewById(R.id.optList)))
        pc.pause().stop().destroy()
        mc.restart().start().resume()
        // The position 42000 matches the resume value handed to the player, and the key's quote is
        // escaped as \' so the JS string literal stays intact.
        assertEquals("window.HanzOnReturn && HanzOnReturn(42000,0,'e\\'2')", sw.lastEvaluatedJavascript)
    }

    @Test fun bridgeLanguageAndVersion() {
        val a = main()
        val nat = shadowOf(web(a)).getJavascriptInterface("HanzNative") as MainActivity.Bridge
        assertEquals("1.0 (1)", nat.appVersion())
        // The default UI text is Arabic; setLang("en-GB") stores only the language part "en" in
        // hanz_ui, and a newly launched activity then shows English.
        assertEquals("جارٍ التحميل…", a.findViewById<TextView>(R.id.busyMsg).text.toString())
        nat.setLang("en-GB")
        assertEquals("en", a.getSharedPreferences("hanz_ui", Context.MODE_PRIVATE).getString("lang", null))
        assertEquals("Loading…", main().findViewById<TextView>(R.id.busyMsg).text.toString())
    }

    @Test fun bridgeInstallKeepsOnlyOwnPackage() {
        val a = main()
        val nat = shadowOf(web(a)).getJavascriptInterface("HanzNative") as MainActivity.Bridge
        val apk = File(a.cacheDir, "update.apk")
        val pm = shadowOf(a.packageManager)
        // Install permission is denied, so after a matching download the bridge opens the
        // unknown-sources settings screen for this package.
        pm.setCanRequestPackageInstalls(false)
        fun install(name: String, pkg: String) {
            server.media[name] = "apk $pkg".toByteArray()
            pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = pkg })
            val before = server.count("/media/$name")
            nat.install(server.url("/media/$name"))
            // Waits until the download request reaches the server, then joins MainActivity's
            // worker threads and idles the looper so any posted result has run.
            idleUntil { server.count("/media/$name") > before }
            joinWorkers("MainActivity"); idle()
        }
        // An archive reporting another package name is deleted and starts nothing.
        install("other.apk", "com.other.app")
        assertFalse(apk.exists())
        assertNull(Robo.nextStarted())

        install("own.apk", a.packageName)
        assertEquals("apk ${a.packageName}", apk.readText())
        val i = Robo.nextStarted()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.action)
        assertEquals("package:${a.packageName}", i.dataString)
    }

    /** One update check as a new MainActivity starts it; returns when the check has ended. */
    private fun check(): MainActivity {
        // Joining any earlier Updater thread first keeps its requests from being counted as this
        // check's.
        joinWorkers("Updater")
        val before = server.count("/update.json")
        val a = main()
        idleUntil { server.count("/update.json") > before }
        joinWorkers("Updater"); idle()
        return a
    }

    /**
     * Each file holds its own name and the version, e.g. "index.html v1", so tests can tell which
     * zip was unpacked.
     */
    private fun site(version: String, vararg files: String, sha: String? = null) {
        val dir = Files.createTempDirectory("site").toFile()
        files.forEach { File(dir, it).writeText("$it $version") }
        server.site(dir, version, sha)
    }

    @Test fun updaterInstallsVerifiedSiteOnce() {
        // The app object set here is expected back inside Updater.info next to the current value.
        server.app = JSONObject().put("version", "2.0")
        try {
            // The entry named a..b is expected not to be unpacked into the live folder.
            site("v1", "index.html", "a..b")
            val a = check()
            val live = File(a.filesDir, "site")
            assertEquals("index.html v1", File(live, "index.html").readText())
            assertFalse(File(live, "a..b").exists())
            assertEquals("v1", a.getSharedPreferences("hanz_update", Context.MODE_PRIVATE).getString("siteVer", null))
            assertEquals(1, shadowOf(web(a)).reloadInvocations)
            val info = JSONObject(Updater.info)
            assertEquals(1, info.getInt("current")); assertEquals("2.0", info.getJSONObject("app").getString("version"))

            // The same version again triggers no reload; v2, which has no index.html, and v3, with
            // an explicit sha256 in place of the zip's digest, are not installed either.
            assertEquals(0, shadowOf(web(check())).reloadInvocations)
            site("v2", "app.js")
            assertEquals(0, shadowOf(web(check())).reloadInvocations)
            site("v3", "index.html", sha = "0".repeat(64))
            assertEquals(0, shadowOf(web(check())).reloadInvocations)

            // After the rejected updates the live folder, its single file and the stored siteVer
            // are still exactly what v1 left.
            assertEquals("index.html v1", File(live, "index.html").readText())
            assertEquals(listOf("index.html"), live.list()!!.toList())
            // No other folder whose name starts with site is left next to the live one.
            assertEquals(listOf("site"), a.filesDir.list()!!.filter { it.startsWith("site") })
            assertEquals("v1", a.getSharedPreferences("hanz_update", Context.MODE_PRIVATE).getString("siteVer", null))
        } finally { server.app = null; site("off", "x.txt", sha = "0".repeat(64)) } // later starts install nothing
    }

    @Test fun crashReportIsKeptAndEarlierHandlerRuns() {
        val app = Robo.app
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val seen = mutableListOf<String>()
        try {
            // A handler set before app.onCreate() must still be called after HanzApp installs its
            // own, so the crash reaches it and is also written to the crash file.
            Thread.setDefaultUncaughtExceptionHandler { t, e -> seen += "${t.name}: ${e.message}" }
            app.onCreate()
            // Joining the thread makes sure both handlers have run before the assertions.
            Thread({ throw IllegalStateException("boom-web") }, "crasher").apply { start(); join() }
            assertEquals(listOf("crasher: boom-web"), seen)
            val report = HanzApp.lastCrash(app)!!
            assertTrue(report, report.contains("crasher") && report.contains("IllegalStateException: boom-web"))
            HanzApp.clearCrash(app)
            assertNull(HanzApp.lastCrash(app))
            assertFalse(HanzApp.crashFile(app).exists())
        } finally { Thread.setDefaultUncaughtExceptionHandler(original) }
    }
}
