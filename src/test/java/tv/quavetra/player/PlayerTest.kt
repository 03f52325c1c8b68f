/*
 * Runs PlayerActivity under Robolectric on WAV files and error URLs served by `srv`, starting it
 * either through the web page's Bridge or through PlayerActivity.open from a plain Activity. Each
 * test registers media, asks for playback, builds the activity from the recorded intent with
 * launched(), then waits for busyBox to hide with ready() before checking positions, saved
 * progress, busy-line messages and option rows. Time moves only when the main looper's fake clock
 * is idled, and playFor and idleUntil mix those steps with short real sleeps so the playback
 * thread can catch up. Prefs, history and the server's hit counts carry over from one step to the
 * next, so later assertions depend on the order of the steps before them.
 */
package tv.quavetra.player

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import androidx.media3.ui.AspectRatioFrameLayout as Fit
import androidx.media3.ui.PlayerView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import tv.quavetra.player.Robo.idleUntil
import tv.quavetra.player.Robo.texts

/** The player, started as the bridge and the series page start it, on the stand-in's media. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Bytes put in srv.media under a name are fetched at srv.url("/media/<name>"); the server is
     * one lazy object, so its hit counts include requests from earlier steps.
     */
    private val srv = Robo.server
    /**
     * Set by launched(); pa, v, player and every helper built on them throw until the first
     * launch, and each later launch replaces it.
     */
    private lateinit var ctl: ActivityController<PlayerActivity>
    /**
     * Read through ctl on every use, so after a relaunch it names the new activity.
     */
    private val pa get() = ctl.get()

    /** [sec] s of 8 kHz mono 8-bit WAV. μ-law (7) has no decoder here, so no renderer runs and the
     *  position follows the fake clock; PCM (1) gives an audio track the player can select. */
    private fun wav(sec: Int, format: Int = 7): ByteArray = (sec * 8000).let { n ->
        ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(format.toShort()).putShort(1).putInt(8000)
            .putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n).array()
    }

    /** The web home with its page loaded; its Bridge is what the page calls. */
    private fun main(): MainActivity = Robo.launch(MainActivity::class.java).get().also {
        val web = it.findViewById<WebView>(R.id.web)
        // Robolectric's WebView loads nothing, so the test calls the client's onPageFinished
        // itself with SiteBridge.BASE as the URL.
        shadowOf(web).webViewClient.onPageFinished(web, SiteBridge.BASE)
    }

    /**
     * Bridge.play and PlayerActivity.open only start an activity; this takes the next start intent
     * Robolectric recorded and builds PlayerActivity from it, and the !! fails the test if nothing
     * was started.
     */
    private fun launched() { ctl = Robo.launch(PlayerActivity::class.java, Robo.nextStarted()!!) }
    /**
     * Driving pause, stop and destroy runs the stop-time save (see play) before the next start.
     */
    private fun close() { pa.finish(); ctl.pause().stop().destroy() }
    /**
     * requireViewById throws on an unknown id, so a wrong id fails right here.
     */
    private fun <T : View> v(id: Int): T = pa.requireViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun ready() = idleUntil { !shown(R.id.busyBox) }
    /**
     * Can be null: between automatic retries the view has no player (errors asserts this).
     */
    private val player get() = v<PlayerView>(R.id.playerView).player
    /**
     * Advances the fake clock by ms and runs whatever falls due; idle(0) only runs tasks that are
     * already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /** Plays on [sec] seconds, a second at a time, letting the playback thread catch up each time. */
    private fun playFor(sec: Int) = repeat(sec) {
        // The target is read before the clock moves: one second past the current position.
        val to = player!!.currentPosition + 1_000
        idle(1_000)
        val end = System.currentTimeMillis() + 10_000
        // Position updates come from the playback thread and can lag, so this polls with real 1 ms
        // sleeps until the target is reached; after 10 s of real time it gives up without failing,
        // so a stall only shows in later asserts.
        while (player!!.currentPosition < to && System.currentTimeMillis() < end) { idle(0); Thread.sleep(1) }
    }
    /**
     * Sends only ACTION_DOWN; the result says whether the activity handled the key.
     */
    private fun press(code: Int) = pa.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    private fun s(id: Int, vararg a: Any) = pa.getString(id, *a)
    private fun rows() = v<ViewGroup>(R.id.optList).let { l -> (0 until l.childCount).map { l.getChildAt(it) as TextView } }
    /**
     * A row counts as selected when its default text colour equals R.color.accent.
     */
    private fun marked() = rows().map { it.textColors.defaultColor == pa.getColor(R.color.accent) }
    /**
     * Finds an option-bar button by its tag, e.g. "speed", "fit", "subs" or "eps".
     */
    private fun bar(tag: String) = v<ViewGroup>(R.id.optBar).findViewWithTag<TextView>(tag)
    /**
     * One queue or season entry as JSON, in the shape queue() and season() take.
     */
    private fun item(url: String, title: String, key: String) =
        JSONObject().put("url", url).put("title", title).put("key", key)

    /** Frames must not move the clock (the busy logo pulses without end). */
    @Before fun frames() = ShadowChoreographer.setPaused(true)

    @Test fun play() {
        // 200 s gives 200 × 8000 = 1,600,000 data bytes plus a 44-byte header.
        srv.media["film.wav"] = wav(200)
        val e = Entry("1", "Film", srv.url("/media/film.wav"), "", "Movies", "", Kind.MOVIE)
        main().Bridge().play(e.url, "Film", "", e.key, false, -1, "", "")
        getInstrumentation().setInTouchMode(false)   // a TV: the player view takes focus and D-pad keys
        launched(); ready()
        // Positions are compared in whole seconds so sub-second drift in the clock does not
        // matter.
        assertEquals(0L, player!!.currentPosition / 1000)
        val pv = v<PlayerView>(R.id.playerView)
        pv.setControllerAnimationEnabled(false); pv.hideController()   // frames are paused
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT))   // controls hidden: the D-pad seeks, then shows them
        // One right press seeks 10 s: 0 → 10.
        assertEquals(10L, player!!.currentPosition / 1000)
        press(KeyEvent.KEYCODE_DPAD_LEFT)                // controls shown: the keys stay with them
        assertEquals(10L, player!!.currentPosition / 1000)
        // With the controls hidden again, left seeks back 10 s: 10 → 0.
        pv.hideController(); press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0L, player!!.currentPosition / 1000)
        playFor(40)
        ctl.pause()
        // Pausing saved the position: 0 + 40 s of play = 40.
        assertEquals(40L, Prefs.positionOf(e.key) / 1000)
        // One play gives one history entry, under the title passed to play.
        assertEquals(listOf("Film"), Prefs.history().map { it.title })
        playFor(5)                               // still playing until stop, which saves again
        bar("speed").performClick()              // 1.25×
        ctl.stop()
        // Stop saved again: 40 + 5 = 45 s.
        assertEquals(45L, Prefs.positionOf(e.key) / 1000)
        ctl.restart().resume(); ready()          // back from Home: a new player, on from there at that speed
        assertEquals(45L, player!!.currentPosition / 1000)
        assertEquals(1.25f, player!!.playbackParameters.speed)
        pa.finish(); ctl.pause().stop().destroy()

        // A bare activity stands in as the caller of PlayerActivity.open.
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlayerActivity.open(page, e, "")         // no resume extra: the saved place
        launched(); ready()
        // With no resume extra the start comes from Prefs: 45 s.
        assertEquals(45L, player!!.currentPosition / 1000)
        close()

        PlayerActivity.open(page, e.copy(kind = Kind.LIVE), "")   // same key, live: from the start
        launched(); ready()
        assertEquals(0L, player!!.currentPosition / 1000)
        playFor(60); close()
        // Sixty seconds of live play under the same key leave the movie's saved 45 s unchanged.
        assertEquals(45L, Prefs.positionOf(e.key) / 1000)
    }

    @Test fun errors() {
        val b = main().Bridge()
        // This path answers with HTTP 509; the final message names a bad-HTTP-status error.
        val busy = srv.url("/status/509")
        b.play(busy, "Busy", "", "b", false, 0, "", "")
        launched()
        val built = mutableSetOf<Any>()          // players built: the first try and each retry
        // Idles up to 60 s of real time, adding every non-null player it sees; the set counts each
        // player object once, however often it is seen.
        val watch = { cond: () -> Boolean -> idleUntil(60_000) { player?.let { built += it }; cond() } }
        watch { text(R.id.busyMsg).isNotEmpty() }
        // Fake-clock time of the first failure; the retry gaps below are measured from here.
        val t0 = SystemClock.uptimeMillis()
        assertEquals(s(R.string.conn_busy), text(R.id.busyMsg))
        // The manual retry button stays hidden while automatic retries remain.
        assertFalse(shown(R.id.busyRetry))
        // The first retry comes after a 6 s wait: no player at 5 s, one by 6.5 s.
        idle(5_000); assertNull(player); idle(1_500); assertNotNull(player)
        watch { shown(R.id.busyRetry) }
        // Six players: the first try plus five retries.
        assertEquals(6, built.size)
        // Each wait grows by 6 s, so all five take at least 6 + 12 + 18 + 24 + 30 = 90 s of fake
        // time.
        assertTrue(SystemClock.uptimeMillis() - t0 >= 6_000 + 12_000 + 18_000 + 24_000 + 30_000)
        val msg = text(R.id.busyMsg)
        assertTrue(msg, msg.startsWith("اشتراكك يسمح باتصال واحد"))
        // After the last retry the message carries the error name with its code and ends with
        // "auto", then the URL.
        assertTrue(msg, msg.contains("ERROR_CODE_IO_BAD_HTTP_STATUS (2004)") && msg.endsWith("auto · $busy"))
        v<View>(R.id.busyRetry).performClick()   // starts over with a fresh budget
        assertFalse(shown(R.id.busyRetry)); assertNotNull(player)
        watch { text(R.id.busyMsg).isNotEmpty() }
        // The fresh budget starts with the same busy message as the first failure.
        assertEquals(s(R.string.conn_busy), text(R.id.busyMsg))
        close()

        b.play(srv.url("/status/404"), "Gone", "", "g", false, 0, "", "")
        launched()
        idleUntil { text(R.id.busyMsg).isNotEmpty() }
        // A 404 gets busy_retry instead of the 509 message.
        assertEquals(s(R.string.busy_retry), text(R.id.busyMsg))
        // Here the first retry waits 3 s instead of 6: no player at 2 s, one by 3 s.
        idle(2_000); assertNull(player); idle(1_000); assertNotNull(player)
        close()

        // 5000 bytes of 'x' are served but cannot be parsed as media.
        srv.media["junk.bin"] = ByteArray(5000) { 'x'.code.toByte() }
        val junk = srv.url("/media/junk.bin")
        // Baseline for the shared server's cumulative count, so only this play's requests are
        // compared.
        val hits = srv.count("/media/junk.bin")
        b.play(junk, "Junk", "", "j", false, 0, "", "")
        launched()
        val said = mutableListOf<String>()       // each message the busy line shows, in turn
        // Added after launch, so only messages set from here on are recorded.
        v<TextView>(R.id.busyMsg).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(t: CharSequence, a: Int, b: Int, c: Int) {}
            override fun onTextChanged(t: CharSequence, a: Int, b: Int, c: Int) { said += t.toString() }
            override fun afterTextChanged(t: Editable) {}
        })
        idleUntil { shown(R.id.busyRetry) }
        assertEquals("جارٍ تجربة طريقة أخرى…", said[said.size - 2])   // on screen while the HLS try runs
        assertTrue(text(R.id.busyMsg).startsWith("الملف تالف أو غير مكتمل"))
        // After the HLS try fails, the message ends with "hls", then the URL.
        assertTrue(text(R.id.busyMsg).endsWith("hls · $junk"))
        // Exactly two fetches: the first try and the HLS try.
        assertEquals(2, srv.count("/media/junk.bin") - hits)
        close()

        // PCM, 600 s: 4,800,000 data bytes, so a seek to 450 s lies well inside the file.
        srv.media["cut.wav"] = wav(600, format = 1)
        b.play(srv.url("/media/cut.wav"), "Cut", "", "c", false, 0, "", "")
        launched(); ready()
        // With the file gone, the request for the new position fails.
        srv.media.remove("cut.wav"); player!!.seekTo(450_000)   // the stream breaks there
        idleUntil { text(R.id.busyMsg) == s(R.string.busy_retry) }
        ctl.pause().stop(); idle(5_000); assertNull(player)     // no retry while stopped
        srv.media["cut.wav"] = wav(600, format = 1)
        // Index into the hit log, so only requests made after the restart are checked.
        val cut = srv.hits.size
        ctl.restart().resume(); ready()                          // on from where it broke: byte 44 + 450 s × 8000
        // A range request starting at byte 3,600,044 shows that playback resumed at 450 s instead
        // of restarting.
        assertTrue("bytes=3600044-" in srv.hits.drop(cut).map { it.headers["range"] })
        close()
    }

    @Test fun queue() {
        srv.media["ep.wav"] = wav(200)
        val main = main(); val b = main.Bridge()
        // One file served under three URLs, told apart by the e query value.
        val u = { n: Int -> srv.url("/media/ep.wav?e=$n") }
        // The queue is set before play, so the first episode already has a next item.
        b.queue(JSONArray().put(item(u(2), "Ep 2", "k2")).put(item(u(3), "Ep 3", "k3")).toString())
        b.play(u(1), "Ep 1", "", "k1", false, 0, "", "")
        launched(); ready()
        assertTrue(shown(R.id.nextBtn))
        assertEquals("⏭  ${s(R.string.next_episode)}", text(R.id.nextBtn))
        playFor(40)
        v<View>(R.id.nextBtn).performClick()
        // Next reports the finished item to the page by running script in the web view; the last
        // script run carries its progress.
        val js = shadowOf(main.findViewById<WebView>(R.id.web)).lastEvaluatedJavascript
        val (pos, dur) = Regex("HanzProgress\\((\\d+),(\\d+),'k1'\\)").find(js)!!.destructured
        // 40 s played out of 200,000 ms.
        assertEquals(40L, pos.toLong() / 1000); assertEquals("200000", dur)
        // While the next episode loads, the busy box shows its title.
        assertEquals("Ep 2", text(R.id.busyTitle)); assertTrue(shown(R.id.busyBox))
        ready()

        // Nothing is offered with 100 s left of 200.
        playFor(99); assertFalse(shown(R.id.nextBox))   // 100 s left
        playFor(14); assertTrue(shown(R.id.nextBox))    // 85 s left
        assertEquals("Ep 3", text(R.id.nextName))
        val play = s(R.string.play)
        // The countdown is written m:ss, here between 1:20 and 1:29.
        assertTrue(text(R.id.nextPlay), text(R.id.nextPlay).matches(Regex("$play · 1:2\\d")))
        playFor(29)
        // Twenty-nine seconds later it is under a minute and shows bare seconds, 50 to 59.
        assertTrue(text(R.id.nextPlay), text(R.id.nextPlay).matches(Regex("$play · 5\\d")))
        assertTrue(press(KeyEvent.KEYCODE_BACK))
        assertFalse(shown(R.id.nextBox))
        // Once dismissed with Back, the box stays hidden for this episode.
        playFor(10); assertFalse(shown(R.id.nextBox))
        close()
    }

    @Test fun season() {
        srv.media["s.wav"] = wav(200)
        val u = { n: Int -> srv.url("/media/s.wav?e=$n") }
        val eps = JSONArray()
        // Three episodes, each with a label the panel shows instead of its title.
        for (n in 1..3) eps.put(item(u(n), "Show · E$n", "s$n").put("label", "Episode $n"))
        val b = main().Bridge()
        b.season(eps.toString(), 1)
        b.play(u(2), "Show · E2", "", "s2", false, 0, "", "")
        launched(); ready()
        // The eps button opens the season panel.
        bar("eps").performClick()
        // The panel starts with the show's name without its " · E2" part, then each label, then
        // the Back hint.
        assertEquals(listOf("Show", "Episode 1", "Episode 2", "Episode 3", s(R.string.back_closes)), texts(v(R.id.optPanel)))
        // Only Episode 2, the one playing, is marked.
        assertEquals(listOf(false, true, false), marked())
        rows()[0].performClick()
        assertFalse(shown(R.id.optPanel))
        for (n in 1..3) {                        // the rest of the season is the queue
            assertEquals("Show · E$n", text(R.id.busyTitle))
            ready()
            // Next is shown for episodes 1 and 2 but not for 3, the last in the season.
            assertEquals(n < 3, shown(R.id.nextBtn))
            if (n < 3) v<View>(R.id.nextBtn).performClick()
        }
        close()
    }

    @Test fun options() {
        // PCM, so the player finds one audio track it can select.
        srv.media["pcm.wav"] = wav(200, format = 1)
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlayerActivity.open(page, Entry("2", "Clip", srv.url("/media/pcm.wav"), "", "", "", Kind.MOVIE), "")
        launched(); ready()
        // Fit labels in the order the fit button cycles through them.
        val fit = listOf(R.string.fit_normal, R.string.fit_zoom, R.string.fit_stretch, R.string.fit_original).map { s(it) }
        assertTrue(press(KeyEvent.KEYCODE_MENU))
        assertEquals(listOf(s(R.string.options), s(R.string.subtitles), s(R.string.audio_track),
            "${s(R.string.video_fit)}  ·  ${fit[0]}", s(R.string.back_closes)), texts(v(R.id.optPanel)))
        assertTrue(press(KeyEvent.KEYCODE_BACK))
        assertFalse(shown(R.id.optPanel))

        // In optList the audio row is at index 1; the panel's title is not one of the rows.
        press(KeyEvent.KEYCODE_MENU); rows()[1].performClick()      // audio
        assertEquals(listOf(s(R.string.track_off), s(R.string.track_n, 1)), rows().map { it.text.toString() })
        // The one audio track is marked, not Off.
        assertEquals(listOf(false, true), marked())
        press(KeyEvent.KEYCODE_BACK)
        bar("subs").performClick()
        assertEquals(listOf(s(R.string.track_off), s(R.string.no_tracks)), rows().map { it.text.toString() })
        // With no subtitle tracks, Off is marked.
        assertEquals(listOf(true, false), marked())
        press(KeyEvent.KEYCODE_BACK)

        // Resize modes in the same order as fit, so fit[n] goes with modes[n].
        val modes = listOf(Fit.RESIZE_MODE_FIT, Fit.RESIZE_MODE_ZOOM, Fit.RESIZE_MODE_FILL, Fit.RESIZE_MODE_FIXED_WIDTH)
        val kept = pa.getSharedPreferences("hanz_player", 0)
        // Starting from 0, each click moves one step, wrapping 3 → 0; each step saves its index
        // under "resize" and applies its mode.
        for (n in listOf(1, 2, 3, 0)) {
            bar("fit").performClick()
            assertEquals("⤢  ${fit[n]}", bar("fit").text.toString())
            assertEquals(n, kept.getInt("resize", -1))
            assertEquals(modes[n], v<PlayerView>(R.id.playerView).resizeMode)
        }
        // Each click moves one step through the speed cycle, wrapping from 0.75 back to 1.
        for (x in listOf("1.25", "1.5", "2", "0.5", "0.75", "1")) {
            bar("speed").performClick()
            assertEquals("↻  ${s(R.string.speed_n, x)}", bar("speed").text.toString())
            assertEquals(x.toFloat(), player!!.playbackParameters.speed)
        }
        close()
    }
}
