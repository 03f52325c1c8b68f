/*
 * Lets the user edit the server address, probe it, and store it. The probe runs on a plain thread
 * with 10-second connect and read timeouts, then posts either the status code or the exception
 * text back to the screen. Saving writes the field to Prefs and closes the screen without probing.
 */
package tv.quavetra.player

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import tv.quavetra.player.databinding.ActivityServerBinding

/** Server address screen: edit [Prefs.serverUrl], test it with a GET, save it. */
class ServerActivity : AppCompatActivity() {

    private lateinit var b: ActivityServerBinding

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityServerBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.inServer.setText(Prefs.serverUrl)
        // The probe trims the typed text, but save hands Prefs the field exactly as typed.
        b.testServer.setOnClickListener { test(b.inServer.text.toString().trim()) }
        b.saveServer.setOnClickListener {
            Prefs.serverUrl = b.inServer.text.toString()
            finish()
        }
    }

    private fun test(address: String) {
        if (address.isEmpty()) return
        val url = if (address.startsWith("http")) address else "http://$address"
        b.serverStatus.text = getString(R.string.loading)
        Thread {
            val status = try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 10_000; c.readTimeout = 10_000
                // Reading responseCode performs the request, and disconnect runs whether that
                // succeeds or throws.
                try { "HTTP ${c.responseCode}" } finally { c.disconnect() }
            } catch (e: Exception) {
                // An exception without a message shows its class name instead, for example
                // UnknownHostException.
                e.message ?: e.javaClass.simpleName
            }
            runOnUiThread { b.serverStatus.text = status }
        }.start()
    }
}
