/*
 * Plays one stream URL at a time full-screen with a Media3 ExoPlayer that is built in onStart and
 * released in onStop. New items are swapped in place through onNewIntent, playNext and playAt,
 * each of which resets the per-item state and calls startPlayer. Episode lists arrive as JSON
 * strings that setQueue and setSeason park in the companion object; the next onCreate or
 * onNewIntent consumes them into queue and season, and a one-second ticker uses queue to drive the
 * Up-Next card. Errors are retried on a set order: HTTP status retries with growing delays, then
 * one rebuild forced as HLS, then an error panel with a manual retry. A second muted
 * low-resolution player follows the scrubber to show seek previews, and one shared options panel
 * serves tracks, fit and episodes, with Back closing one layer per press.
 */
package tv.quavetra.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar

import coil.load

import java.util.Locale

import org.json.JSONArray

/** Full-screen player — ExoPlayer + native HLS, track picker (subs/audio), resume, Up Next. */
class PlayerActivity : AppCompatActivity() {

    /**
     * Main video surface; its controller layout also holds optBar, nextBtn and the progress bar,
     * which are looked up inside it.
     */
    private lateinit var playerView: PlayerView
    /**
     * Loading and error overlay: showBusy and showError make it visible, hideBusy removes it, and
     * busyLogo pulses while it loads.
     */
    private lateinit var busyBox: FrameLayout
    private lateinit var busyBg: ImageView
    private lateinit var busyLogo: ImageView
    private lateinit var busyTitle: TextView
    private lateinit var busyMsg: TextView
    private lateinit var busyRetry: TextView
    /**
     * Up-Next card. Its visibility doubles as state: onKeyDown and showUpNext test it to decide
     * whether the card is up.
     */
    private lateinit var nextBox: LinearLayout
    private lateinit var nextName: TextView
    private lateinit var nextPlay: TextView
    private lateinit var nextCancel: TextView
    /**
     * ExoPlayer's progress bar, found by resource name in onCreate; null when that id isn't found,
     * and then no seek preview is ever opened.
     */
    private var timeBar: View? = null
    /**
     * Seek-preview player. It lives across scrubs until previewIdle, previewFail or releasePlayer
     * releases it.
     */
    private var preview: ExoPlayer? = null
    /**
     * startPlayer resets this to !isLive for each item, so one failed preview only turns previews
     * off for the current stream.
     */
    private var previewOk = true          // false once this stream can't be previewed

    /**
     * Null between onStop and the next onStart, and after showError; every use null-checks it.
     */
    private var player: ExoPlayer? = null
    private lateinit var fitBtn: TextView
    private lateinit var optPanel: LinearLayout
    private lateinit var optTitle: TextView
    private lateinit var prevWrap: FrameLayout
    private lateinit var prevBox: LinearLayout
    private lateinit var prevFrame: FrameLayout
    private lateinit var prevSurf: TextureView
    private lateinit var prevTime: TextView
    /**
     * Latest scrub target in ms waiting for previewSeek; -1 means none yet.
     */
    private var pendingPos = -1L
    /**
     * Mirrors the controller's visibility. It decides whether LEFT/RIGHT seek or move focus, and
     * whether the title is shown.
     */
    private var controllerVisible = false
    private lateinit var playTitle: TextView
    private var nextBtn: TextView? = null
    private var optBar: LinearLayout? = null
    /**
     * Makes hideBusy run only on the first READY of an item; every swap and every startPlayer
     * clear it again.
     */
    private var ready = false              // playback reached READY for this item
    /**
     * Counts HTTP retries up to 5 and scales the wait between them; reset on READY, on a manual
     * retry and on each new item.
     */
    private var busyRetries = 0            // automatic retries for the current item
    /**
     * When true, startPlayer and openPreview force the HLS MIME type whatever the URL looks like.
     */
    private var triedAlternate = false     // already retried as HLS once
    private var isLive = false
    /**
     * Position in ms where the next startPlayer seeks to. saveProgress updates it, so a rebuild
     * after a retry or onStart goes on from the last saved point.
     */
    private var startPosition = 0L
    /**
     * Index into SPEEDS. It outlives item changes because startPlayer applies it to every new
     * player.
     */
    private var speedIdx = 2               // SPEEDS[2] = 1.0× default
    private val SPEEDS = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

    /**
     * Current item's fields. playNext, playAt and readIntent overwrite them together; a blank url
     * finishes the activity in onCreate.
     */
    private var url = ""
    private var title = ""
    private var image = ""
    /**
     * Identifies the item for Prefs progress and MainActivity.report, and is matched against
     * season entries to find seasonCur.
     */
    private var key = ""
    private var seriesTitle = ""
    private var titleLogo = ""
    private var backdrop = ""

    /**
     * Episodes still ahead; playNext plays and removes the head. The next button, Up-Next card and
     * episodes button depend on it being non-empty.
     */
    var queue: MutableList<QueueItem> = mutableListOf() // remaining episodes this run
    /** This show's whole season, so the episodes list works even with nothing
     *  queued ahead. */
    private var season: List<QueueItem> = mutableListOf()
    /**
     * Stays -1 until a season is adopted or the playing key is found in it.
     */
    private var seasonCur = -1          // index in `season` of the episode now playing
    /**
     * Set when the user dismisses Up-Next, so the ticker stops showing it again for this item;
     * cleared on every swap.
     */
    private var nextSkipped = false
    private lateinit var nextNow: TextView
    /**
     * Every delayed Runnable here (ticker, retry, preview ones) goes through this main-thread
     * handler. removeCallbacks only matches the same instances, which is why they are stored as
     * vals.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Passes the base context through Lang.wrap before anything else runs, so every resource
     * lookup in this activity goes through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // readIntent must come before view setup: isLive, title and startPosition are read further
        // down by buildOptBar, busyTitle and the scrub listener.
        readIntent()

        playerView = findViewById(R.id.playerView)
        busyBox = findViewById(R.id.busyBox)
        busyBg = findViewById(R.id.busyBg)
        busyLogo = findViewById(R.id.busyLogo)
        busyTitle = findViewById(R.id.busyTitle)
        busyMsg = findViewById(R.id.busyMsg)
        busyRetry = findViewById(R.id.busyRetry)
        nextBox = findViewById(R.id.nextBox)
        nextName = findViewById(R.id.nextName)
        nextPlay = findViewById(R.id.nextPlay)
        nextPlay.setOnClickListener { playNext() }
        nextCancel = findViewById(R.id.nextCancel)
        nextCancel.setOnClickListener { hideUpNext(userDismissed = true) }
        nextNow = findViewById(R.id.nextNow)
        nextNow.setOnClickListener { playNext() }
        playTitle = findViewById(R.id.playTitle)
        fitBtn = findViewById(R.id.fitBtn)
        fitBtn.setOnClickListener { showOptions() }
        // optBar and nextBtn live inside playerView's controller, so they may be missing; every
        // use goes through a null check.
        optBar = playerView.findViewById(R.id.optBar)
        nextBtn = playerView.findViewById(R.id.nextBtn)
        nextBtn?.text = "⏭  ${getString(R.string.next_episode)}"
        nextBtn?.setOnClickListener { playNext() }
        optPanel = findViewById(R.id.optPanel)
        optTitle = findViewById(R.id.optTitle)
        optList = findViewById(R.id.optList)
        optHint = findViewById(R.id.optHint)
        // DOWN from the Up-Next button goes to ExoPlayer's progress bar.
        val progId = resources.getIdentifier("exo_progress", "id", packageName)
        // getIdentifier returns 0 when no such id exists. nextNow then keeps its default focus
        // order and timeBar stays null.
        if (progId != 0) nextNow.nextFocusDownId = progId

        // Seek preview: a muted second player shown above the scrub thumb.
        prevWrap = findViewById(R.id.prevWrap)
        prevBox = findViewById(R.id.prevBox)
        prevFrame = findViewById(R.id.prevFrame)
        prevSurf = findViewById(R.id.prevSurf)
        prevTime = findViewById(R.id.prevTime)
        timeBar = if (progId != 0) findViewById(progId) else null
        (timeBar as? TimeBar)?.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(t: TimeBar, position: Long) {
                // Live streams never get a scrub preview.
                if (isLive) return
                prevWrap.visibility = View.VISIBLE   // open instantly; pix follow
                openPreview(); movePreview(position)
            }
            override fun onScrubMove(t: TimeBar, position: Long) {
                if (prevWrap.visibility == View.VISIBLE) movePreview(position)
            }
            // Fires for both a finished and a cancelled scrub. closePreview only hides the bubble,
            // and the preview player stays for a quick second scrub.
            override fun onScrubStop(t: TimeBar, position: Long, canceled: Boolean) = closePreview()
        })
        // Title on screen only WHILE the controls are.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { v ->
            controllerVisible = v == View.VISIBLE
            syncNextNow()
        })

        // The queue and season are consumed before buildOptBar, because the episodes button is
        // only added when one of them is non-empty.
        queue = takeQueue()
        takeSeasonInto()
        buildOptBar()
        syncNextNow()
        applyResize(loadResize())
        busyTitle.text = title
        paintArtwork()

        // Static handle to the visible instance so outside code can reach it; onStop clears it
        // only while it still points here.
        current = this
        // The Retry button appears only in showError. Clearing triedAlternate means a manual retry
        // first tries the plain auto-detected format again.
        busyRetry.setOnClickListener {
            // Manual retry starts over with a fresh retry budget.
            busyRetry.visibility = View.GONE
            triedAlternate = false
            busyRetries = 0
            startPlayer()
        }
        // No player is built in onCreate (that happens in onStart), so a blank URL simply finishes
        // here.
        if (url.isBlank()) finish()
    }

    /** Read url/title/key/etc + where to resume from. Separate method so a
     *  new intent can re-run it. */
    private fun readIntent() {
        // Missing extras become empty strings, so later code only checks isBlank and never null.
        url = intent.getStringExtra(EXTRA_URL) ?: ""
        title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        image = intent.getStringExtra(EXTRA_IMAGE) ?: ""
        key = intent.getStringExtra(EXTRA_KEY) ?: ""
        seriesTitle = intent.getStringExtra(EXTRA_SERIES) ?: ""
        // Read before the resume logic below, which forces 0 for live streams.
        isLive = intent.getBooleanExtra(EXTRA_LIVE, false)
        titleLogo = intent.getStringExtra(EXTRA_TLOGO) ?: ""
        backdrop = intent.getStringExtra(EXTRA_BACKDROP) ?: ""
        // Resume from the intent, else from our own save; live never resumes.
        val resume = if (isLive) 0L
            else intent.getLongExtra(EXTRA_RESUME, -1L).let { if (it < 0) Prefs.positionOf(key) else it }
        // Example: no EXTRA_RESUME gives -1, so Prefs.positionOf(key) is used. An explicit 0
        // starts from the top without asking Prefs. Because startPlayer only seeks when the value
        // is above 0, a 0 means play from the start.
        startPosition = resume
    }

    /** A second launch of the player: adopt the new item in place. We persist
     *  the outgoing episode's progress first. */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // readIntent reads `intent`, so the activity's intent must be replaced first.
        intent = newIntent
        // Save the episode we're leaving before swapping in the next one.
        player?.let { p ->
            if (!isLive && key.isNotBlank()) {
                // Runs before readIntent below, because readIntent overwrites key, title and url
                // with the new item's values.
                saveProgress()
                MainActivity.report(p.currentPosition, if (p.duration > 0) p.duration else 0L, key)
            }
        }
        // Any of its fields not present in the new intent become blank, not the old values.
        readIntent()
        // With a blank URL nothing is restarted and the running player keeps going.
        if (url.isBlank()) return
        // If no setQueue call came before this launch, takeQueue returns an empty list and any
        // previous Up-Next queue is dropped.
        queue = takeQueue()       // consumes the pending queue
        // When no season is pending, takeSeasonInto keeps the earlier season and only re-finds
        // seasonCur by the new key.
        takeSeasonInto()          // picks up the season if one was handed over
        nextSkipped = false
        hideUpNext(userDismissed = false)
        triedAlternate = false
        ready = false
        busyRetries = 0
        busyTitle.text = title
        paintArtwork()        // new episode's logo
        syncNextNow()
        buildOptBar()
        // startPlayer releases the old player, so this replaces it and the scrub preview.
        startPlayer()
    }

    override fun onStart() {
        super.onStart()
        // The player is built here and torn down in onStop.
        startPlayer()
        // Removing first keeps a single ticker chain even if onStart runs again without a matching
        // onStop.
        ui.removeCallbacks(ticker)
        ui.postDelayed(ticker, 1000)
    }

    override fun onPause() {
        // Persist position early, before onStop releases the player.
        saveProgress()
        super.onPause()
    }

    override fun onStop() {
        ui.removeCallbacks(ticker)
        // A pending retry waits for onStart, which builds the player again.
        ui.removeCallbacks(retry)
        // A newer instance may already have claimed `current`, so only this instance's own
        // reference is cleared.
        if (current === this) current = null
        // Persist resume progress, then release the player.
        saveProgress()
        releasePlayer()
        super.onStop()
    }

    private fun startPlayer() {
        // Stale panels would point at the old player's tracks, so they are closed before the
        // rebuild.
        closePanel()   // drop any stale modal so it can't hover over a fresh load
        // Releases both the main player and any preview player before new ones are made.
        releasePlayer()
        previewOk = !isLive   // probe the preview pipe once per item
        // An empty message shows only the pulsing logo. Callers that want a note, such as the
        // error retries, call showBusy again after this.
        showBusy("")
        // 20 s connect and 30 s read timeouts. Cross-protocol redirects and keeping POST on 302
        // redirects are standard Media3 HTTP options.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(Http.UA)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20_000)
            .setReadTimeoutMs(30_000)
            .setKeepPostFor302Redirects(true)

        // The 10 s increments are what seekForward and seekBack use in onKeyDown.
        val p = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
        // Applies the chosen speed so a speed set earlier survives retries and episode changes.
        p.setPlaybackSpeed(SPEEDS[speedIdx])
        // The second argument `true` lets the player handle audio focus itself.
        p.setAudioAttributes(
            AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA).build(), true
        )
        // Network wake mode keeps the CPU and Wi-Fi awake while streaming.
        p.setWakeMode(C.WAKE_MODE_NETWORK)

        val b = MediaItem.Builder().setUri(url)
        // The HLS type is forced when an earlier attempt failed or ".m3u8" appears anywhere in the
        // URL, query included. Otherwise DefaultMediaSourceFactory infers the type from the URI.
        if (triedAlternate || url.contains(".m3u8", ignoreCase = true)) {
            b.setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        p.setMediaItem(b.build())

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Only the first READY hides the overlay; later rebuffers back to READY don't
                // touch it.
                if (state == Player.STATE_READY && !ready) {
                    ready = true
                    busyRetries = 0   // this attempt proved the stream → reset retry budget
                    hideBusy()
                }
                // At the end of a non-live item, progress is saved, then the next queued episode
                // plays or the activity closes.
                if (state == Player.STATE_ENDED && !isLive) {
                    saveProgress()
                    if (queue.isNotEmpty()) playNext() else finish()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Returns 0 when no HTTP status exception is found in the cause chain, and 0
                // matches none of the retry codes.
                val code = httpCode(error)
                // 461/462/456/509: the provider's connection limit — wait longer between retries.
                val busyMode = code == 461 || code == 462 || code == 456 || code == 509
                // Only these statuses are retried; 401, 429 and others go straight to the HLS
                // check and then the error panel.
                val retryable = busyMode || code == 404 || code == 403 || code == 410 || code == 422
                // At most 5 automatic retries per item; the sixth matching failure falls through
                // to the steps below.
                if (retryable && busyRetries < 5) {
                    busyRetries++
                    // Saved first, so the retry goes on from where the stream broke.
                    saveProgress()
                    // The player is released before the delayed retry, so nothing plays or reports
                    // while waiting.
                    releasePlayer()
                    val note = if (busyMode) R.string.conn_busy else R.string.busy_retry
                    showBusy(getString(note))
                    // Linear back-off. Example: a third busy-mode failure waits 3 × 6000 = 18000
                    // ms, and a first 404 waits 1 × 2500 = 2500 ms.
                    val wait = busyRetries * if (busyMode) { 6_000L } else { 2_500L }
                    // retry checks isFinishing, and onStop cancels it.
                    ui.postDelayed(retry, wait)
                    return
                }
                // One last shot as HLS before giving the user a reason.
                if (!triedAlternate && canRetryAlternate(error)) {
                    triedAlternate = true
                    saveProgress()
                    startPlayer()
                    // Called after startPlayer because startPlayer itself calls showBusy("") and
                    // would clear this note.
                    showBusy("\u062c\u0627\u0631\u064d \u062a\u062c\u0631\u0628\u0629 \u0637\u0631\u064a\u0642\u0629 \u0623\u062e\u0631\u0649\u2026")
                    return
                }
                // showError releases the player, so no further callbacks arrive until the user
                // picks Retry.
                showError(friendly(error), detail = detail(error))
            }
        })

        // The seek is queued before prepare, so loading starts at the resume point rather than at
        // 0.
        if (startPosition > 0) p.seekTo(startPosition)
        p.playWhenReady = true
        p.prepare()

        playerView.player = p
        playerView.keepScreenOn = true
        player = p
        // Cleared last so the new player's first READY hides the overlay.
        ready = false
    }

    /** Progress/Up-Next tick — UI-only; position is saved in onPause/onStop. */
    private val ticker = object : Runnable {
        // Reposts itself every 1000 ms until onStop or onStart removes it.
        override fun run() { checkUpNext(); ui.postDelayed(this, 1000) }
    }

    private fun checkUpNext() {
        // Live items, an empty queue or a dismissed card all keep the card hidden.
        if (isLive || queue.isEmpty() || nextSkipped) { hideUpNext(false); return }
        val p = player ?: return
        val dur = p.duration
        // Duration is unknown (C.TIME_UNSET) until the media is prepared, so nothing changes until
        // then.
        if (dur <= 0) return
        // Whole seconds left, rounded down. Example: duration 2,700,000 ms at position 2,640,500
        // ms gives 59500 / 1000 = 59, so the card shows. Once below one second, the result is 0
        // and the card hides.
        val remaining = (dur - p.currentPosition) / 1000
        if (remaining in 1..UPNEXT_AT) showUpNext(remaining) else hideUpNext(false)
    }

    /** Next-episode button only while a queue remains; the title only while
     *  the controls are on screen. */
    private fun syncNextNow() {
        fitBtn.visibility = View.GONE
        // The next-episode button inside the controller is shown only for non-live items with
        // something queued.
        nextBtn?.visibility = if (!isLive && queue.isNotEmpty()) View.VISIBLE else View.GONE
        nextNow.visibility = View.GONE
        playTitle.text = title
        val show = controllerVisible && title.isNotBlank()
        // The title follows controllerVisible, so it is refreshed from the controller visibility
        // listener too.
        playTitle.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showUpNext(seconds: Long) {
        // Nothing to announce without a queued item.
        val next = queue.firstOrNull() ?: return
        // Name and focus are set only when the card first appears, so per-second ticks update the
        // countdown without stealing focus.
        if (nextBox.visibility != View.VISIBLE) {
            // Falls back from short to label to title, using the first non-blank one.
            nextName.text = next.short.ifBlank { next.label.ifBlank { next.title } }
            nextBox.visibility = View.VISIBLE
            syncNextNow()
            nextPlay.requestFocus()
        }
        // Example: 75 s gives "1:15" and 45 s gives "45".
        val mmss = if (seconds >= 60) {
            String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
        } else {
            String.format(Locale.US, "%d", seconds)
        }
        nextPlay.text = "${getString(R.string.play)} · $mmss"
    }

    private fun hideUpNext(userDismissed: Boolean) {
        // Only a user dismissal sets nextSkipped; automatic hides leave the card free to come
        // back.
        if (userDismissed) nextSkipped = true
        if (nextBox.visibility == View.VISIBLE) {
            nextBox.visibility = View.GONE
            nextPlay.text = getString(R.string.play)
            // Focus goes back to the player only when the card was actually showing.
            playerView.requestFocus()
        }
        syncNextNow()
    }

    /** Play the next queued episode in place; finish when the queue is empty. */
    fun playNext() {
        // An empty queue ends the activity instead of restarting the same item.
        val next = queue.removeFirstOrNull()
        if (next == null) { finish(); return }

        // Report the outgoing episode before swapping in the next one.
        player?.let { p ->
            if (key.isNotBlank()) {
                val dur = if (p.duration > 0) p.duration else 0L
                MainActivity.report(p.currentPosition, dur, key)
            }
        }

        nextSkipped = false
        hideUpNext(userDismissed = false)
        // Swap to the next episode in place.
        url = next.url
        title = next.title
        image = next.image
        key = next.key
        titleLogo = next.titleLogo
        backdrop = next.backdrop
        // Finds the new key in the season so the episodes board marks the right row.
        syncSeasonCur()
        // Queued episodes always start from 0, whatever progress Prefs holds for them.
        startPosition = 0L
        triedAlternate = false
        ready = false
        busyRetries = 0

        busyTitle.text = title
        paintArtwork()   // next episode's logo + backdrop
        syncNextNow()
        startPlayer()
    }

    // ---- key handling: playback keys + ONE back that closes any modal --------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // With the controls hidden, LEFT/RIGHT reach onKeyDown before the focused PlayerView.
        val side = event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        // Only key-down presses with the controls hidden are sent to onKeyDown first; if it
        // handles them, the focused view never sees them.
        if (side && event.action == KeyEvent.ACTION_DOWN && !controllerVisible && onKeyDown(event.keyCode, event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back ladder (exactly one thing per press): panel page back / close
        // the panel → dismiss Up-Next → hide the controls → out.
        if (keyCode == KeyEvent.KEYCODE_BACK && optOpen) {
            // A drilled-down page goes back one step and a top-level page closes; either way the
            // press ends here.
            if (optBack != null) optBack?.invoke()   // drill back up inside the panel
            else closePanel()
            return true
        }
        // Back dismisses Up-Next for this episode.
        if (keyCode == KeyEvent.KEYCODE_BACK && nextBox.visibility == View.VISIBLE) {
            hideUpNext(userDismissed = true); return true
        }
        // Up-Next showing: the D-pad walks its Play/Cancel buttons.
        if (nextBox.visibility == View.VISIBLE && !optOpen) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP -> {
                    // UP/DOWN stay inside the card: focus lands on Play if neither button has it,
                    // and the key is consumed.
                    if (!nextPlay.isFocused && !nextCancel.isFocused) nextPlay.requestFocus(); return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    (if (nextPlay.isFocused) nextCancel else nextPlay).requestFocus(); return true
                }
            }
        }
        // Back closes only the control bar — the player underneath is untouched.
        if (keyCode == KeyEvent.KEYCODE_BACK && controllerVisible) {
            playerView.hideController(); return true
        }

        // With the controls hidden, LEFT/RIGHT skip like the media FF/REW keys.
        if (!optOpen) {
            // The media keys always count; the D-pad counts only while the controls are hidden.
            val fwd = keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
                (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !controllerVisible)
            val rew = keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
                (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !controllerVisible)
            if (fwd || rew) {
                val p = player
                // Items that can't be seeked, such as live streams, fall through to the later
                // checks.
                if (p != null && p.isCurrentMediaItemSeekable) {
                    if (fwd) p.seekForward() else p.seekBack()
                    // Shown so the user sees the new position after the 10 s jump.
                    playerView.showController()
                    return true
                }
            }
        }

        // MENU, Y and INFO open the options panel.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BUTTON_Y ||
            keyCode == KeyEvent.KEYCODE_INFO) {
            showOptions()
            return true
        }

        // Anything not handled above goes to the default handling.
        return super.onKeyDown(keyCode, event)
    }

    // ---- video sizing (saved to SharedPreferences) ----

    /** Video sizing: 0 Normal·1 Zoom·2 Stretch·3 Original. */
    private fun loadResize(): Int = try {
        // Any failure reading the preference gives 0, the Normal fit.
        getSharedPreferences("hanz_player", Context.MODE_PRIVATE).getInt("resize", 0)
    } catch (_: Exception) { 0 }
    private fun saveResize(v: Int) {
        // apply() writes in the background; failures are ignored.
        try { getSharedPreferences("hanz_player", Context.MODE_PRIVATE).edit().putInt("resize", v).apply() }
        catch (_: Exception) {}
    }
    private fun applyResize(v: Int) {
        // Values outside 1..3 fall back to FIT.
        playerView.resizeMode = when (v) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM          // Zoom
            2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL          // Stretch
            3 -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH   // Original
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT        // Normal
        }
    }

    /**
     * Array order matches the numbers in loadResize, so the stored value indexes straight into it.
     */
    private fun resizeNames(): Array<String> = arrayOf(
        getString(R.string.fit_normal), getString(R.string.fit_zoom),
        getString(R.string.fit_stretch), getString(R.string.fit_original))

    /** One option-bar button: icon + label; [tag] lets focus be restored after a rebuild. */
    private fun barBtn(icon: String, label: String, tag: String = "", onPick: () -> Unit): TextView =
        TextView(this).apply {
            // Only tagged buttons can be refocused by focusBarTag.
            if (tag.isNotEmpty()) this.tag = tag
            text = "$icon  $label"
            textSize = 14f
            setTextColor(ContextCompat.getColorStateList(this@PlayerActivity, R.color.opt_row_text))
            setBackgroundResource(R.drawable.bg_optrow)
            isFocusable = true; isClickable = true
            // Sizes are given in dp and converted to pixels with the screen density.
            val dp = resources.displayMetrics.density
            setPadding((14 * dp).toInt(), (8 * dp).toInt(), (14 * dp).toInt(), (8 * dp).toInt())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = (10 * dp).toInt() }
            setOnClickListener { onPick() }
        }

    /** "1.5" rather than "1.50"; whole speeds print without decimals. */
    private fun fmtSpeed(v: Float): String {
        // Example: 2.0 prints "2"; 1.5 becomes "1.50" and is trimmed to "1.5"; 1.25 stays "1.25".
        val whole = v.toInt()
        return if (v == whole.toFloat()) String.format(Locale.US, "%d", whole)
        else String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')
    }

    /** Put focus back on the bar button with this tag after a rebuild. */
    private fun focusBarTag(tag: String) {
        // No bar means nothing to focus.
        val bar = optBar ?: return
        for (i in 0 until bar.childCount) {
            val c = bar.getChildAt(i)
            // Stops at the first child with this tag.
            if (c.tag == tag) { c.requestFocus(); return }
        }
    }

    private fun buildOptBar() {
        val bar = optBar ?: return
        // The bar is rebuilt from scratch on every call, which relabels buttons but drops focus.
        bar.removeAllViews()
        // Episodes button only where a list exists: a season or a queue.
        if (!isLive && (season.isNotEmpty() || queue.isNotEmpty())) {
            val lbl = getString(R.string.episodes)
            bar.addView(barBtn("▤", lbl, tag = "eps") { showEpisodes() })
        }
        run {
            val lbl = getString(R.string.subtitles)
            bar.addView(barBtn("▣", lbl, tag = "subs") { showTracks(C.TRACK_TYPE_TEXT, lbl) })
        }
        run {
            val lbl = getString(R.string.audio_track)
            bar.addView(barBtn("♪", lbl, tag = "audio") { showTracks(C.TRACK_TYPE_AUDIO, lbl) })
        }
        // Fit cycles through the four modes. Example: stored 3 gives (3 + 1) % 4 = 0, back to
        // Normal.
        bar.addView(barBtn("⤢", resizeNames()[loadResize()], tag = "fit") {
            val n = (loadResize() + 1) % resizeNames().size
            saveResize(n); applyResize(n)
            // The rebuild replaces the focused view, so focusBarTag puts focus back on the new fit
            // button.
            buildOptBar()                      // relabel in place
            focusBarTag("fit")                 // …and keep focus on it
        })
        val spLbl = getString(R.string.speed_n, fmtSpeed(SPEEDS[speedIdx]))
        bar.addView(barBtn("↻", spLbl, tag = "speed") {
            // Speed wraps around. Example: index 5 (2×) goes to 0 (0.5×).
            speedIdx = (speedIdx + 1) % SPEEDS.size
            // With no player, the new speed still takes effect at the next startPlayer.
            player?.setPlaybackSpeed(SPEEDS[speedIdx])
            buildOptBar()                      // relabel in place
            focusBarTag("speed")
        })
    }

    // ---- episodes board: the WHOLE season, any episode, by name ---------------

    /** Adopt the season handed over via setSeason, and find where we are in it
     *  by stream key. */
    private fun takeSeasonInto() {
        // Reads and clears the pending season in one step, so it is adopted only once.
        val (s, cur) = takeSeason()
        // An empty pending season keeps whatever season was already held.
        if (s.isNotEmpty()) { season = s; seasonCur = cur }
        // The key may be more reliable than the handed-over index, so the key match overrides it
        // when one is found.
        syncSeasonCur()
    }

    private fun showName(): String {
        // An explicit series title always wins.
        if (seriesTitle.isNotBlank()) return seriesTitle
        val head = title.trim()
        if (head.isNotBlank()) {
            // Example: "Show · S1E2" splits to ["Show ", " S1E2"] and gives "Show". A title with
            // no separator falls through to the generic episodes label.
            val parts = head.split("·", "—", "–")
            val first = parts.firstOrNull()?.trim() ?: ""
            if (first.isNotBlank() && parts.size > 1) return first
        }
        return getString(R.string.episodes)
    }

    private fun syncSeasonCur() {
        // Without a season, seasonCur is left as it was.
        if (season.isEmpty()) return
        // The first matching key wins and the return leaves the whole function. With no match,
        // seasonCur keeps its old value.
        season.forEachIndexed { i, e -> if (e.key == key) { seasonCur = i; return } }
    }

    private fun showEpisodes() {
        if (season.isNotEmpty()) {
            // Re-synced first so the mark follows the currently playing key.
            syncSeasonCur()
            val rows = mutableListOf<TextView>(); var cur = -1
            season.toMutableList().forEachIndexed { i, ep ->
                val isCur = key.isNotBlank() && ep.key == key || (cur < 0 && i == seasonCur)
                // Only the first current row is kept as the focus target.
                if (isCur && cur < 0) cur = i
                rows.add(optRow(ep.label.ifBlank { ep.title }, checked = isCur) {
                    // Picking the episode already playing only closes the panel.
                    closePanel(); if (ep.key != key) playAt(i)
                })
            }
            // Focus starts on the current row, or on the first row when none was found.
            openPanel(showName(), rows, focusAt = cur.coerceAtLeast(0)); return
        }
        // Without a season, the queue itself is listed; with neither, nothing opens.
        if (queue.isEmpty()) return
        val rows = mutableListOf<TextView>()
        queue.toMutableList().forEachIndexed { i, ep ->
            rows.add(optRow(ep.label.ifBlank { ep.title }, checked = false) {
                closePanel()
                // Drops the i items ahead so playNext plays this one. Example: picking row 2
                // removes two items, then plays the third.
                repeat(i) { queue.removeFirstOrNull() }
                playNext()
            })
        }
        openPanel(getString(R.string.episodes), rows)
    }

    /** Jump to season[idx]: the episodes after it become the Up-Next queue. */
    private fun playAt(idx: Int) {
        // Out-of-range indices are ignored.
        if (idx !in season.indices) return
        player?.let { p ->
            if (key.isNotBlank()) {
                val dur = if (p.duration > 0) p.duration else 0L
                MainActivity.report(p.currentPosition, dur, key)
            }
        }
        // Rebuilds Up-Next from the season. Example: 10 episodes and idx 3 give a queue of indices
        // 4..9, six items. toMutableList copies them, so later removals leave season untouched.
        queue = season.subList(idx + 1, season.size).toMutableList()
        seasonCur = idx
        season[idx].let { ep ->
            nextSkipped = false; hideUpNext(userDismissed = false)
            url = ep.url; title = ep.title; image = ep.image; key = ep.key
            titleLogo = ep.titleLogo; backdrop = ep.backdrop
            startPosition = 0L; triedAlternate = false; ready = false; busyRetries = 0
            // buildOptBar runs because the queue changed, and that can add or remove the episodes
            // button.
            busyTitle.text = title; paintArtwork(); syncNextNow(); buildOptBar(); startPlayer()
        }
    }

    /** One row of the options panel; [checked] marks the active choice. */
    private fun optRow(text: String, checked: Boolean, onPick: () -> Unit): TextView =
        TextView(this).apply {
            // Checked rows use the "on" colour and background so the active choice stands out.
            this.text = text
            textSize = 13f
            setTextColor(ContextCompat.getColorStateList(this@PlayerActivity,
                if (checked) R.color.opt_row_text_on else R.color.opt_row_text))
            setBackgroundResource(if (checked) R.drawable.bg_optrow_on else R.drawable.bg_optrow)
            isFocusable = true; isClickable = true
            // Vertical padding 12 dp, horizontal 14 dp, converted with the display density.
            val p = (12 * resources.displayMetrics.density).toInt()
            val px = (14 * resources.displayMetrics.density).toInt()
            setPadding(px, p, px, p)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (4 * resources.displayMetrics.density).toInt() }
            setOnClickListener { onPick() }
        }

    /** Where the ONE panel goes back to, if the current page drilled down. */
    private var optBack: (() -> Unit)? = null

    /** Fill and show the options panel, focusing row [focusAt] (the first row
     *  if it is out of range). */
    private fun openPanel(
        title: String, rows: List<TextView>, focusAt: Int = 0, back: (() -> Unit)? = null
    ) {
        // Replaced on every open, so a top-level page never inherits an older page's back action.
        optBack = back
        optTitle.text = title
        optList.removeAllViews()
        // Rows are built by the caller, which also owns their click actions.
        rows.forEach { optList.addView(it) }
        optHint.text = getString(R.string.back_closes)
        optPanel.visibility = View.VISIBLE
        optOpen = true
        // Posted so focus is requested after the new rows are laid out.
        optPanel.post {
            val n = optList.childCount
            // Example: focusAt 5 with 3 rows focuses row 0; an empty list focuses nothing.
            if (n > 0) optList.getChildAt(if (focusAt in 0 until n) focusAt else 0).requestFocus()
        }
    }

    /**
     * Open flag for the panel; onKeyDown reads it to route Back and the D-pad.
     */
    private var optOpen = false
    private lateinit var optList: LinearLayout
    private lateinit var optHint: TextView

    fun closePanel(): Boolean {
        // Returns false when there was nothing to close.
        if (!optOpen) return false
        optOpen = false
        optBack = null
        optPanel.visibility = View.GONE
        // The controller is shown so focus has somewhere to land once the panel is gone.
        playerView.showController()
        return true
    }

    // ---- ⚙ options board (subs · audio · resize)

    private fun showOptions() {
        val rows = ArrayList<TextView>()
        run { val lbl = getString(R.string.subtitles)
              rows.add(optRow(lbl, false) { showTracks(C.TRACK_TYPE_TEXT, lbl) }) }
        run { val lbl = getString(R.string.audio_track)
              rows.add(optRow(lbl, false) { showTracks(C.TRACK_TYPE_AUDIO, lbl) }) }
        // The fit row cycles the mode like the bar button, relabels the bar and closes the panel.
        rows.add(optRow("${getString(R.string.video_fit)}  ·  ${resizeNames()[loadResize()]}", false) {
            val n = (loadResize() + 1) % resizeNames().size
            saveResize(n); applyResize(n); buildOptBar(); closePanel()
        })
        openPanel(getString(R.string.options), rows)
    }

    // ---- track board: lists REAL options, labelled in the user's language ----

    private fun showTracks(trackType: Int, title: String, focusAt: Int = -1) {
        // Without a player there are no tracks to list.
        val p = player ?: return
        // Groups are filled only once the media's tracks are known; before that the list is empty
        // and only the "no tracks" row appears.
        val tracks = p.currentTracks
        val labels = mutableListOf<String>()
        val groups = mutableListOf<Tracks.Group>()
        val indices = mutableListOf<Int>()
        var selectedPos = -1
        for (group in tracks.groups) {
            if (group.type != trackType) continue
            for (i in 0 until group.length) {
                // Unsupported tracks are skipped, so a row's position differs from its index in
                // the group; groups and indices keep the mapping.
                if (!group.isTrackSupported(i)) continue
                val f = group.getTrackFormat(i)
                val lang = f.language.orEmpty()
                var name = f.label.orEmpty()
                // The file's own name leads, with the language code in brackets;
                // without a name, the language's display name; else a number.
                if (name.isNotBlank() && lang.isNotBlank()) name = "$name ($lang)"
                else if (name.isBlank()) {
                    name = if (lang.isNotBlank()) Locale(lang).getDisplayLanguage(Locale(Lang.code(this)))
                    else getString(R.string.track_n, labels.size + 1)
                }
                // A final guard in case the language name comes back blank.
                if (name.isBlank()) name = getString(R.string.track_n, labels.size + 1)
                // Stored as a position among the listed labels, not as a group index.
                if (group.isTrackSelected(i)) selectedPos = labels.size
                labels.add(name)
                groups.add(group)
                indices.add(i)
            }
        }

        val rows = mutableListOf<TextView>()
        // "Off" first, marked active when nothing is chosen.
        rows.add(optRow(getString(R.string.track_off), selectedPos < 0) {
            // "Off" disables the whole track type.
            val b = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(trackType, true)
            p.trackSelectionParameters = b.build()
        })
        labels.forEachIndexed { pos, label ->
            rows.add(optRow(label, pos == selectedPos) {
                // Re-enables the type and pins this one track in its group; the preferred text
                // language is set for audio picks too.
                val b = p.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(trackType, false)
                    .setPreferredTextLanguage(Lang.code(this@PlayerActivity))
                    .setOverrideForType(TrackSelectionOverride(groups[pos].mediaTrackGroup,
                        listOf(indices[pos])))
                p.trackSelectionParameters = b.build()
                // The bar is rebuilt but the panel stays open; its check marks update the next
                // time it is opened.
                buildOptBar()
            })
        }
        // The placeholder row does nothing when picked.
        if (labels.isEmpty()) rows.add(optRow(getString(R.string.no_tracks), false) {})
        // Adds 1 because row 0 is "Off". Example: selectedPos -1 focuses Off, and 2 focuses row 3.
        openPanel(title, rows, focusAt = if (focusAt >= 0) focusAt else selectedPos + 1)
    }

    private fun clock(ms: Long): String {
        // Negative times clamp to 0 before converting to whole seconds.
        val s = (if (ms < 0) 0L else ms) / 1000
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        // Example: 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05".
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
        else String.format(Locale.US, "%d:%02d", m, sec)
    }

    /** Stand up the muted preview player when scrubbing starts. */
    private fun openPreview() {
        // The frame is hidden but the bubble still shows the time text.
        if (isLive || !previewOk) { prevFrame.visibility = View.GONE; return }
        // An existing preview player from a recent scrub is reused as is.
        if (preview != null) { prevFrame.visibility = View.VISIBLE; return }
        // Shorter 12 s timeouts than the main player, since previews give up quickly.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(Http.UA)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(12_000).setReadTimeoutMs(12_000)
        // Low-res video only: the preview just needs frames.
        val sel = DefaultTrackSelector(this)
        // Audio and text are disabled and video is capped at 854×480, so the preview only loads
        // small frames.
        sel.setParameters(sel.buildUponParameters()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)                 // muted anyway
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .setMaxVideoSize(854, 480)
            .build())
        val p = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .setTrackSelector(sel)
            .build()
        // Seeks land on the nearest keyframe, which decodes faster than an exact position.
        p.setSeekParameters(SeekParameters.CLOSEST_SYNC)
        p.volume = 0f
        // Frames render into the small TextureView in the bubble.
        p.setVideoTextureView(prevSurf)
        p.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() { prevFrame.visibility = View.VISIBLE }
            // Any error turns previews off for this item.
            override fun onPlayerError(error: PlaybackException) = previewFail()
        })
        val b = MediaItem.Builder().setUri(url)
        // Uses the same HLS rule as the main player so both read the stream the same way.
        if (triedAlternate || url.contains(".m3u8", ignoreCase = true))
            b.setMimeType(MimeTypes.APPLICATION_M3U8)
        p.setMediaItem(b.build())
        // Stays paused: it only shows the frame at each seek.
        p.playWhenReady = false
        p.prepare()
        preview = p
        prevFrame.visibility = View.VISIBLE   // visible immediately
        // Not ready within 6s → give up on previewing this stream.
        ui.postDelayed(previewGuard, 6_000)
    }

    private val previewGuard = Runnable {
        val pv = preview
        // Fails only if the player still isn't READY when the guard fires.
        if (pv != null && pv.playbackState != Player.STATE_READY) previewFail()
    }

    /** Preview failed: hide it, release it and stop trying for this stream. */
    private fun previewFail() {
        // Stays false until the next startPlayer resets it.
        previewOk = false
        prevFrame.visibility = View.GONE
        preview?.release(); preview = null
    }

    /** Position the bubble at the thumb and seek the preview (seeks coalesce). */
    private fun movePreview(position: Long) {
        val dur = player?.duration ?: 0L
        // Offset from the main player's position in whole seconds. Example: scrubbing to 130,000
        // ms while at 100,000 ms shows "2:10   +30s".
        val off = (position - (player?.currentPosition ?: 0L)) / 1000
        val dir = if (off >= 0) "+" else "−"
        prevTime.text = clock(position) + if (off == 0L) "" else "   $dir${kotlin.math.abs(off)}s"
        // Horizontal only: ride the thumb, clamped inside the wrapper.
        prevBox.post {
            val bar = timeBar
            val wrapW = prevWrap.width; val boxW = prevBox.width
            if (wrapW > 0 && boxW > 0) {
                val left = bar?.left ?: 0
                // Uses the time bar's width, or the wrapper's width when the bar is missing or not
                // laid out.
                val w = if ((bar?.width ?: 0) > 0) bar!!.width else wrapW
                val frac = if (dur > 0) position.toFloat() / dur else 0f
                // Example: bar left 40, width 1000, halfway through, bubble 200 wide gives 40 +
                // 500 − 100 = 440. That is then clamped between 0 and wrapW − boxW.
                val tx = (left + frac * w - boxW / 2f).coerceAtLeast(0f)
                    .coerceAtMost((wrapW - boxW).toFloat())
                prevBox.translationX = tx
            }
        }
        // Each move cancels the pending seek, so only a position held for 280 ms is sought.
        // Cancelling previewIdle keeps the player alive while scrubbing.
        if (preview != null && previewOk) {
            pendingPos = position
            ui.removeCallbacks(previewSeek)
            ui.removeCallbacks(previewIdle)
            ui.postDelayed(previewSeek, 280)
        }
    }

    private val previewSeek = Runnable {
        val pv = preview ?: return@Runnable
        val t = pendingPos
        // -1 means no target has been set yet.
        if (t >= 0) pv.seekTo(t)
    }

    /** Hide the bubble; release the preview player after 8s idle, so a scrub
     *  soon after reuses it. */
    private fun closePreview() {
        // Only the bubble hides; the player stays for 8 s in case the user scrubs again.
        prevWrap.visibility = View.GONE
        ui.removeCallbacks(previewSeek)
        ui.removeCallbacks(previewGuard)
        ui.removeCallbacks(previewIdle)
        ui.postDelayed(previewIdle, 8000)
    }

    /**
     * Skipped once the activity is finishing.
     */
    private val retry = Runnable { if (!isFinishing) startPlayer() }

    /**
     * Releases the preview after the idle delay; a later scrub builds a new one.
     */
    private val previewIdle = Runnable { preview?.release(); preview = null }

    private fun releasePlayer() {
        player?.release()
        player = null
        // Detaches the view so it holds no released player.
        playerView.player = null
        ui.removeCallbacks(previewSeek)
        ui.removeCallbacks(previewGuard)
        ui.removeCallbacks(previewIdle)
        // The preview can't outlive the main player it belongs to.
        preview?.release(); preview = null
        // The check allows this to run before prevWrap has been bound.
        if (::prevWrap.isInitialized) prevWrap.visibility = View.GONE
    }

    private fun saveProgress() {
        // Live items and items without a key never store progress.
        if (isLive || key.isBlank()) return
        val p = player ?: return
        val pos = p.currentPosition
        // An unknown or zero duration is stored as 0.
        val dur = if (p.duration > 0) p.duration else 0L
        Prefs.saveProgress(key, title, image, url, seriesTitle, pos, dur)
        // Keeps the in-memory resume point in step, so a rebuild resumes here.
        startPosition = pos
        // Kept for takeResult, which hands it to the caller once.
        lastResult = Triple(pos, dur, key)
    }

    private fun showBusy(msg: String) {
        busyBox.visibility = View.VISIBLE
        busyMsg.text = msg
        busyMsg.textSize = 15f
        // The Retry button belongs to the error state only.
        busyRetry.visibility = View.GONE
        pulse(true)
    }

    private fun hideBusy() {
        pulse(false)
        busyBox.visibility = View.GONE
        // Gives the player key focus once loading ends.
        playerView.requestFocus()
    }

    private fun showError(msg: String, detail: String = "") {
        // Releasing first stops any further player callbacks while the error is shown.
        releasePlayer()
        busyBox.visibility = View.VISIBLE
        busyMsg.text = if (detail.isBlank()) msg else "$msg\n\n$detail"
        // Smaller text when a diagnostic block follows, so the longer text fits.
        busyMsg.textSize = if (detail.isBlank()) 15f else 12f   // keep the full detail readable
        busyRetry.visibility = View.VISIBLE
        // Focused so the D-pad Center presses Retry right away.
        busyRetry.requestFocus()
        pulse(false)
    }

    /** Diagnostic text for the error panel — error code, cause, format mode
     *  and a URL hint. */
    private fun detail(e: PlaybackException): String {
        val cause = e.cause
        // Prefers the cause's class and message, and falls back to the exception's own message.
        val head = if (cause != null) "${cause.javaClass.simpleName}: ${cause.message.orEmpty()}"
                   else e.message.orEmpty()
        // The cause text is cut to 220 chars and the URL to 90. "hls" or "auto" tells whether the
        // HLS type was forced.
        return "${e.errorCodeName} (${e.errorCode})\n${head.take(220)}\n" +
            "${if (triedAlternate) "hls" else "auto"} · ${url.take(90)}"
    }

    /** Did the stream fail in a way that retrying it as HLS might fix? */
    private fun canRetryAlternate(e: PlaybackException): Boolean = when (e.errorCode) {
        // Only I/O-unspecified and container or manifest parse errors qualify for the one HLS
        // retry.
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> true
        else -> false
    }

    private fun paintArtwork() {
        if (titleLogo.isNotBlank()) {
            // Coil loads the logo with a crossfade and shows brand_logo if loading fails.
            busyLogo.load(titleLogo) {
                crossfade(true); error(R.drawable.brand_logo)
            }
            busyTitle.visibility = View.GONE     // the logo stands in for the title
        } else {
            busyLogo.setImageResource(R.drawable.brand_logo)
            busyTitle.visibility = View.VISIBLE  // fallback: show the title as text
        }
        // Backdrop is not painted; logo only.
        busyBg.setImageDrawable(null)
        busyBg.alpha = 0f
    }

    /** Update the loading artwork from outside; paints on the UI thread. */
    fun updateArtwork(logo: String, back: String) {
        // Blank arguments keep the current values.
        if (logo.isNotBlank()) titleLogo = logo
        if (back.isNotBlank()) backdrop = back
        // Can be called from any thread; the painting happens on the UI thread.
        runOnUiThread { paintArtwork() }
    }

    private fun pulse(on: Boolean) {
        // Turning it off also resets alpha, so the logo isn't left half-faded.
        if (!on) { busyLogo.clearAnimation(); busyLogo.alpha = 1f; return }
        // Fades 1 → 0.3 over 850 ms and back, repeating until cleared.
        busyLogo.startAnimation(AlphaAnimation(1f, 0.3f).apply {
            duration = 850
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        })
    }

    /** Walk the cause chain for the HTTP status the stream returned. */
    private fun httpCode(e: PlaybackException): Int {
        var c: Throwable? = e.cause
        // Follows at most 6 cause links, so a looping cause chain can't spin forever.
        var guard = 0
        while (c != null && guard++ < 6) {
            if (c is HttpDataSource.InvalidResponseCodeException) return c.responseCode
            c = c.cause
        }
        // 0 means no HTTP status was found.
        return 0
    }

    /**
     * Maps error codes to fixed messages; bad-HTTP-status errors are split further by the status
     * from httpCode. Anything else uses the exception's localized message, or a fixed default when
     * that is null.
     */
    private fun friendly(e: PlaybackException): String = when (e.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0648\u0635\u0648\u0644 \u0625\u0644\u0649 \u0627\u0644\u0645\u0632\u0648\u0651\u062f. \u062a\u0623\u0643\u062f \u0645\u0646 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a\u060c \u0648\u0623\u0646 \u062c\u0647\u0627\u0632\u0627\u064b \u0622\u062e\u0631 \u0644\u0627 \u064a\u0634\u0627\u0647\u062f \u0627\u0644\u0622\u0646."
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> when (httpCode(e)) {
            401, 403 -> "\u0627\u0644\u0645\u0632\u0648\u0651\u062f \u0631\u0641\u0636 \u0627\u0644\u0637\u0644\u0628. \u062a\u0623\u0643\u062f \u0645\u0646 \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643 \u0623\u0648 \u0623\u0646\u0647 \u0644\u0645 \u064a\u0646\u062a\u0647\u0650."
            404, 410, 422 -> "\u0627\u0644\u0645\u0632\u0648\u0651\u062f \u0631\u0641\u0636 \u0627\u0644\u0631\u0627\u0628\u0637 \u0628\u0639\u062f \u0639\u062f\u0629 \u0645\u062d\u0627\u0648\u0644\u0627\u062a. \u062c\u0631\u0651\u0628 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649 \u0628\u0639\u062f \u0642\u0644\u064a\u0644."
            429, 456, 509, 461, 462 -> "\u0627\u0634\u062a\u0631\u0627\u0643\u0643 \u064a\u0633\u0645\u062d \u0628\u0627\u062a\u0635\u0627\u0644 \u0648\u0627\u062d\u062f \u0648\u0647\u0648 \u0645\u0633\u062a\u062e\u062f\u0645 \u0627\u0644\u0622\u0646. \u0623\u063a\u0644\u0642 \u0627\u0644\u0645\u0634\u0627\u0647\u062f\u0629 \u0639\u0644\u0649 \u0627\u0644\u0623\u062c\u0647\u0632\u0629 \u0627\u0644\u0623\u062e\u0631\u0649 \u0648\u0627\u0646\u062a\u0638\u0631 \u062f\u0642\u064a\u0642\u0629."
            else -> "\u0627\u0644\u0645\u0632\u0648\u0651\u062f \u0631\u0641\u0636 \u0627\u0644\u0637\u0644\u0628. \u063a\u0627\u0644\u0628\u0627\u064b \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643 \u064a\u0633\u0645\u062d \u0628\u0627\u062a\u0635\u0627\u0644 \u0648\u0627\u062d\u062f \u0641\u0642\u0637."
        }
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "\u0647\u0630\u0627 \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646 \u0644\u0627 \u064a\u062f\u0639\u0645 \u062a\u0631\u0645\u064a\u0632 \u0647\u0630\u0627 \u0627\u0644\u0645\u0644\u0641."
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "\u0627\u0644\u0645\u0644\u0641 \u062a\u0627\u0644\u0641 \u0623\u0648 \u063a\u064a\u0631 \u0645\u0643\u062a\u0645\u0644 \u0645\u0646 \u0627\u0644\u0645\u0632\u0648\u0651\u062f."
        else -> e.localizedMessage ?: "\u062a\u0639\u0630\u0651\u0631 \u062a\u0634\u063a\u064a\u0644 \u0647\u0630\u0627 \u0627\u0644\u0645\u0635\u062f\u0631"
    }

    /**
     * The extra keys are shared by readIntent and the open/openRaw launchers, so they must stay in
     * sync.
     */
    companion object {
        private const val EXTRA_BACKDROP = "backdrop"
        private const val EXTRA_IMAGE = "image"
        private const val EXTRA_KEY = "key"
        private const val EXTRA_LIVE = "live"
        private const val EXTRA_RESUME = "resume"
        private const val EXTRA_SERIES = "series"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TLOGO = "tlogo"
        private const val EXTRA_URL = "url"
        /** Up-Next shows during the last this-many seconds. */
        private const val UPNEXT_AT = 90L

        /**
         * Static, so it outlives the activity instance; takeResult reads it and clears it.
         */
        private var lastResult: Triple<Long, Long, String>? = null
        /**
         * Set in onCreate, cleared in onStop.
         */
        var current: PlayerActivity? = null

        private fun parseItems(raw: String): MutableList<QueueItem> {
            val out = mutableListOf<QueueItem>()
            // Invalid JSON makes the JSONArray constructor throw, which yields an empty list.
            if (raw.isNotBlank()) try {
                val a = JSONArray(raw)
                for (i in 0 until a.length()) {
                    // Entries that aren't objects, or that have a blank url, are skipped.
                    val o = a.optJSONObject(i) ?: continue
                    val u = o.optString("url"); if (u.isBlank()) continue
                    val t = o.optString("title"); val img = o.optString("image")
                    val k = o.optString("key"); val tl = o.optString("tlogo")
                    val bd = o.optString("backdrop")
                    // A blank label falls back to the title.
                    val label = o.optString("label").ifBlank { t }
                    val short = o.optString("short")
                    out.add(QueueItem(u, t, img, k, tl, bd, label, short))
                }
            } catch (_: Exception) {}
            return out
        }

        // Pending handoffs from the launcher, consumed once by the next start.
        private var pendingQueue: String = ""
        /**
         * Only the last value set before the next start is used.
         */
        fun setQueue(json: String) { pendingQueue = json }

        /** The season the launcher saw; [cur] is the index of the episode played. */
        private var pendingSeason: String = ""
        private var pendingSeasonCur: Int = -1
        /**
         * cur is kept with the JSON and handed over together by takeSeason.
         */
        fun setSeason(json: String, cur: Int) { pendingSeason = json; pendingSeasonCur = cur }
        private fun takeSeason(): Pair<List<QueueItem>, Int> {
            val raw = pendingSeason; val c = pendingSeasonCur
            // Cleared on read, so a later launch without setSeason doesn't adopt this season
            // again.
            pendingSeason = ""; pendingSeasonCur = -1
            return parseItems(raw) to c
        }

        private fun takeQueue(): MutableList<QueueItem> {
            // Cleared on read, just like the season.
            val raw = pendingQueue; pendingQueue = ""
            return parseItems(raw)
        }

        /** Read-and-clear the last saved progress (position, duration, key). */
        fun takeResult(): Triple<Long, Long, String>? =
            lastResult.also { lastResult = null }

        /** Launch with explicit fields; [resumeMs] < 0 resumes from saved progress. */
        fun openRaw(
            ctx: Context, url: String, title: String, image: String, key: String,
            live: Boolean, resumeMs: Long, titleLogo: String, backdrop: String
        ) {
            // The series extra is always blank here. A negative resumeMs makes readIntent fall
            // back to saved progress.
            ctx.startActivity(
                Intent(ctx, PlayerActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_IMAGE, image)
                    .putExtra(EXTRA_KEY, key)
                    .putExtra(EXTRA_SERIES, "")
                    .putExtra(EXTRA_LIVE, live)
                    .putExtra(EXTRA_RESUME, resumeMs)
                    .putExtra(EXTRA_TLOGO, titleLogo)
                    .putExtra(EXTRA_BACKDROP, backdrop)
            )
        }

        /**
         * No resume extra is sent, so readIntent sees -1 and uses saved progress. No logo or
         * backdrop are sent either, so the brand logo shows. The image falls back to the given one
         * when e.logo is blank.
         */
        fun open(ctx: Context, e: Entry, image: String) {
            ctx.startActivity(
                Intent(ctx, PlayerActivity::class.java)
                    .putExtra(EXTRA_URL, e.url)
                    .putExtra(EXTRA_TITLE, e.name)
                    .putExtra(EXTRA_IMAGE, e.logo.ifBlank { image })
                    .putExtra(EXTRA_KEY, e.key)
                    .putExtra(EXTRA_SERIES, e.seriesTitle)
                    .putExtra(EXTRA_LIVE, e.kind == Kind.LIVE)
            )
        }
    }
}
