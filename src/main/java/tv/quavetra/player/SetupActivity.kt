/*
 * Collects the playlist source, either an M3U link or an Xtream host, user and password, and on
 * save stores every field in Prefs. The type field holds the chosen kind, "" for M3U and "xtream"
 * for Xtream, and showType keeps the two input boxes and the selector buttons in step with it.
 * After a valid save, Repo is reset and a forced load runs; on success the home screen is brought
 * forward and this screen finishes. The box with the adult filter, history clearing and reload is
 * shown only once a source exists.
 */
package tv.quavetra.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.quavetra.player.databinding.ActivitySetupBinding

/** Source setup: an M3U link or an Xtream login, then a forced load of the catalog. */
class SetupActivity : AppCompatActivity() {

    private lateinit var b: ActivitySetupBinding
    private var type = ""

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.inM3u.setText(Prefs.m3uUrl)
        b.inHost.setText(Prefs.xHost)
        b.inUser.setText(Prefs.xUser)
        b.inPass.setText(Prefs.xPass)
        // Restores the stored kind, so reopening the screen shows the box that was last saved.
        showType(Prefs.sourceType)
        b.typeM3u.setOnClickListener { showType("") }
        b.typeXtream.setOnClickListener { showType("xtream") }
        b.saveBtn.setOnClickListener { save() }
        // The filter flips in Prefs immediately, without waiting for Save.
        b.adultBtn.setOnClickListener { Prefs.hideAdult = !Prefs.hideAdult; paintAdult() }
        b.clearHistBtn.setOnClickListener { Prefs.clearHistory() }
        b.reloadBtn.setOnClickListener { load() }
        paintAdult()
        b.extraBox.visibility = if (Prefs.hasSource) View.VISIBLE else View.GONE
    }

    private fun showType(t: String) {
        type = t
        val xtream = t == "xtream"
        b.boxM3u.visibility = if (xtream) View.GONE else View.VISIBLE
        b.boxXtream.visibility = if (xtream) View.VISIBLE else View.GONE
        // The one-connection note is shown or hidden together with the Xtream box.
        b.oneConnNote.visibility = b.boxXtream.visibility
        b.typeM3u.isSelected = !xtream
        b.typeXtream.isSelected = xtream
    }

    private fun paintAdult() {
        b.adultBtn.text = "${getString(R.string.hide_adult)}  ${if (Prefs.hideAdult) "✓" else "✗"}"
    }

    private fun save() {
        Prefs.sourceType = type
        Prefs.m3uUrl = b.inM3u.text.toString()
        Prefs.xHost = b.inHost.text.toString()
        Prefs.xUser = b.inUser.text.toString()
        Prefs.xPass = b.inPass.text.toString()
        // When the saved fields still give no source, a note replaces the status and nothing is
        // reset or loaded.
        if (!Prefs.hasSource) { b.statusText.setText(R.string.setup_note); return }
        Repo.reset(applicationContext)
        load()
    }

    private fun load() {
        b.statusText.setText(R.string.loading)
        lifecycleScope.launch {
            // force = true reloads regardless of cache age, unlike HomeActivity, which forces a
            // load only when the cache is stale.
            val err = Repo.load(applicationContext, force = true) { msg -> runOnUiThread { b.statusText.text = msg } }
            if (err != null) { b.statusText.text = err; return@launch }
            b.extraBox.visibility = View.VISIBLE
            // CLEAR_TOP together with SINGLE_TOP reuses a HomeActivity already in the task and
            // drops the activities above it, instead of stacking a second copy.
            startActivity(Intent(this@SetupActivity, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            finish()
        }
    }
}
