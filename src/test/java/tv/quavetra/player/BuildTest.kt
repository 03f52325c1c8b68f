/*
 * Checks what the build step produced, and the server screen, under Robolectric. The first test
 * shows that strings, layouts and ids in the packaged resources agree with R, including a string
 * localized through Lang.wrap. The second goes from MainActivity's failed page to the server
 * screen, probes a status URL on the test server, and saves an address.
 */
package tv.quavetra.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.quavetra.player.databinding.ActivityServerBinding

@RunWith(RobolectricTestRunner::class)
class BuildTest {

    @Test fun resourcesCarryTheIdsOfR() {
        // Through Lang.wrap the same string id resolves to the Arabic text, while the plain
        // application context gives English.
        assertEquals("جارٍ التحميل…", Lang.wrap(Robo.app).getString(R.string.loading))
        assertEquals("Loading…", Robo.app.getString(R.string.loading))
        val row = LayoutInflater.from(Robo.app).inflate(R.layout.item_row, null)
        assertEquals(R.id.rowText, row.id)
        // Pins item_row's id to an exact value, so any change in the ids aapt assigns fails here.
        assertEquals(0x7f0d0042, R.layout.item_row)
    }

    @Test fun serverScreenTestsAndSavesTheAddress() {
        val main = Robo.launch(MainActivity::class.java).get()
        val web = main.findViewById<WebView>(R.id.web)
        // A main-frame error with a null error object is enough to make the busy box offer the
        // server button.
        shadowOf(web).webViewClient.onReceivedError(web, AppStartTest.Req(SiteBridge.BASE), null)
        main.findViewById<View>(R.id.busyServer).performClick()
        // The screen that the click started is launched here from its recorded intent.
        val a = Robo.launch(ServerActivity::class.java, Robo.nextStarted()).get()
        val b = ActivityServerBinding.bind(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        b.inServer.setText(Robo.server.base.removePrefix("http://") + "/status/202")
        b.testServer.performClick()
        // The probe runs on its own thread, so the test idles until the result is posted.
        Robo.idleUntil { b.serverStatus.text.startsWith("HTTP") }
        assertEquals("HTTP 202", b.serverStatus.text.toString())
        b.inServer.setText("10.0.0.5:8080/")
        b.saveServer.performClick()
        // The field held a trailing slash and no scheme, yet the assertion expects the stored
        // value to have a scheme and no slash.
        assertEquals("http://10.0.0.5:8080", Prefs.serverUrl)
        assertEquals(true, a.isFinishing)
    }
}
