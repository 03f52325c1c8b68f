package tv.quavetra.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StandIn

/** Test helpers: the stand-in server, launching activities, idling loopers, reading screens. */
object Robo {
    val server: StandIn by lazy {
        StandIn().also {
            System.setProperty("hanz.manifest", it.url("/update.json"))
            System.setProperty("hanz.meta", it.base)
        }
    }

    val app: HanzApp get() = RuntimeEnvironment.getApplication() as HanzApp

    /** An M3U list: each item is (attributes and name after #EXTINF:-1, url). */
    fun m3u(vararg items: Pair<String, String>) =
        "#EXTM3U\n" + items.joinToString("") { (info, url) -> "#EXTINF:-1 $info\n$url\n" }

    /** A source that loads [list] from the stand-in. */
    fun source(list: String) {
        server.playlist = list
        Prefs.sourceType = ""
        Prefs.m3uUrl = server.url("/list.m3u")
        Repo.reset(app)
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)).setup()

    /** Idles the main looper in 100 ms steps of the fake clock until [cond] holds. */
    fun idleUntil(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /** The next activity the app started, as Robolectric recorded it. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Every visible text under [v], in layout order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
