package tv.quavetra.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Man hinh chinh: tai giao dien web vao mot WebView, roi tra loi cac lenh JavaScript goi len
 * qua HanzNative. Trinh phat, cap nhat ung dung va ngon ngu nam ben Kotlin.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var busyBox: LinearLayout
    private lateinit var busyLogo: ImageView
    private lateinit var busyMsg: TextView
    private lateinit var busyRetry: TextView
    private lateinit var busyServer: TextView
    private val startedAt = System.currentTimeMillis() // Luc Activity duoc tao

    // Tien do gui nguoc ve web: giu lai khi trang chua tai xong
    private var pendingReport: Triple<Long, Long, String>? = null
    private var pageOk = false
    private var loadFailed = false

    private var updaterStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        web = findViewById(R.id.web)
        busyBox = findViewById(R.id.webBusy)
        busyLogo = findViewById(R.id.busyLogo)
        busyMsg = findViewById(R.id.busyMsg)
        busyRetry = findViewById(R.id.busyRetry)
        busyServer = findViewById(R.id.busyServer)
        busyRetry.setOnClickListener { loadSite() }
        // Mo man doi dia chi may chu
        busyServer.setOnClickListener { openServerSetup() }

        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        s.loadWithOverviewMode = true
        s.useWideViewPort = true
        s.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        s.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        s.setSupportZoom(false)
        s.builtInZoomControls = false
        web.setBackgroundColor(0xFF0A0A0C.toInt())
        web.isFocusable = true
        web.isFocusableInTouchMode = true

        web.addJavascriptInterface(Bridge(), "HanzNative")
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
                request?.let { SiteBridge.handle(applicationContext, it) }

            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) { loadFailed = false }

            override fun onPageFinished(view: WebView?, url: String?) {
                // A failed load finishes too: its error screen stays.
                if (loadFailed) return
                pageOk = true; busyBox.visibility = View.GONE
                web.requestFocus()
                flushReport()
            }

            override fun onReceivedError(view: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
                if (req == null || req.isForMainFrame) { loadFailed = true; showError(getString(R.string.cant_reach)) }
            }

            // Lien ket cua trang mo ngay trong WebView; trang ngoai mo ben ngoai, khong co HanzNative
            override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
                val u = req?.url ?: return false
                if (SiteBridge.HOST.equals(u.host ?: "", ignoreCase = true)) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (e: Exception) { }
                return true
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    private fun loadSite() {
        busyBox.visibility = View.VISIBLE; busyMsg.setText(R.string.loading)
        busyRetry.visibility = View.GONE; busyServer.visibility = View.GONE
        pageOk = false
        web.loadUrl(SiteBridge.BASE)
    }

    private fun showError(msg: String) {
        pageOk = false
        busyBox.visibility = View.VISIBLE; busyMsg.text = msg
        busyRetry.visibility = View.VISIBLE
        busyServer.visibility = View.VISIBLE
        busyRetry.requestFocus()
    }

    // Mo man cai dat dia chi may chu
    private fun openServerSetup() {
        startActivity(Intent(this, ServerActivity::class.java))
    }

    override fun onStart() {
        super.onStart()
        if (!pageOk) loadSite()
        // Kiem tra ban moi lan dau, sau do chi khi lan kiem tra truoc da qua 15 phut
        if (!updaterStarted || System.currentTimeMillis() - lastCheck > 15L * 60 * 1000) runUpdateCheck()
    }
    private var lastCheck = 0L

    // Tach rieng de web cung goi duoc qua HanzNative.checkNow()
    private fun runUpdateCheck() {
        updaterStarted = true; lastCheck = System.currentTimeMillis()
        val versionCode = try { packageManager.getPackageInfo(packageName, 0).versionCode } catch (e: Exception) { 0 }
        Updater.start(applicationContext, versionCode) {
            runOnUiThread { pageOk = false; web.reload() }
        }
    }

    override fun onResume() {
        super.onResume()
        current = this
        PlayerActivity.takeResult()?.let { pendingReport = it }
        flushReport()
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    private fun flushReport() {
        val r = pendingReport ?: return
        if (!pageOk) return
        pendingReport = null
        web.evaluateJavascript("window.HanzOnReturn && HanzOnReturn(${r.first},${r.second},'${esc(r.third)}')", null)
    }

    fun progress(pos: Long, dur: Long, key: String) = runOnUiThread {
        if (!pageOk) { pendingReport = Triple(pos, dur, key); return@runOnUiThread }
        web.evaluateJavascript("window.HanzProgress && HanzProgress($pos,$dur,'${esc(key)}')", null)
    }

    private fun esc(s: String) = s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ")

    /**
     * Hoi web xu ly nut Back truoc (window.HanzBack); chi khi web khong xu ly
     * thi dong ung dung.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && pageOk) {
            web.evaluateJavascript(
                "(function(){ if (window.HanzBack) { HanzBack(); return 1; } return 0; })()"
            ) { result ->
                if (result == null || result == "0") runOnUiThread { finish() }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // Tai APK vao cache roi mo trinh cai dat cua Android
    private fun installApk(url: String) {
        Thread {
            try {
                val apk = File(cacheDir, "update.apk")
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 30000; conn.readTimeout = 60000
                conn.instanceFollowRedirects = true
                val code = conn.responseCode
                if (code !in 200..299) { conn.disconnect(); return@Thread }
                try { apk.outputStream().use { out -> conn.inputStream.use { it.copyTo(out) } } } finally { conn.disconnect() }
                // Chi cai ban cap nhat cua chinh ung dung nay; Android tu doi chieu chu ky khi cap nhat
                val archive = packageManager.getPackageArchiveInfo(apk.path, 0)
                if (archive == null || archive.packageName != packageName) { apk.delete(); return@Thread }
                runOnUiThread {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                        // Chua co quyen cai ung dung ngoai: mo man cai dat quyen
                        try { startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }
                            catch (e: Exception) { }
                        return@runOnUiThread
                    }
                    try {
                        val uri = FileProvider.getUriForFile(this, "$packageName.files", apk)
                        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    } catch (e: Exception) { }
                }
            } catch (e: Exception) { }
        }.start()
    }

    /** Cau noi de web goi qua window.HanzNative. */
    inner class Bridge {
        @JavascriptInterface fun appVersion(): String = try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            "${pi.versionName} (${pi.versionCode})"
        } catch (e: Exception) { "" }
        @JavascriptInterface fun version() = 1
        @JavascriptInterface fun update(): String = Updater.info
        @JavascriptInterface fun setLang(code: String) { Lang.set(applicationContext, code) }
        // Kiem tra ban moi ngay, khong doi lan kiem tra ke tiep
        @JavascriptInterface fun checkNow() { runOnUiThread { runUpdateCheck() } }
        @JavascriptInterface fun install(url: String) { if (url.isNotBlank()) installApk(url) }
        @JavascriptInterface fun play(url: String, title: String, image: String, key: String, live: Boolean, resumeMs: Long, titleLogo: String, backdrop: String) {
            if (url.isBlank()) return
            runOnUiThread {
                PlayerActivity.openRaw(this@MainActivity, url, title, image, key, live, resumeMs, titleLogo, backdrop)
            }
        }
        @JavascriptInterface fun exit() { runOnUiThread { finish() } }
        @JavascriptInterface fun queue(json: String) { PlayerActivity.setQueue(json) }
        @JavascriptInterface fun season(json: String, cur: Int) { PlayerActivity.setSeason(json, cur) }
        // Doi logo/backdrop cua bai dang phat neu trinh phat dang mo
        @JavascriptInterface fun artwork(titleLogo: String, backdrop: String) {
            PlayerActivity.current?.updateArtwork(titleLogo, backdrop)
        }
    }

    companion object {
        private var current: MainActivity? = null

        fun report(pos: Long, dur: Long, key: String) { current?.progress(pos, dur, key) }
    }
}
