/*
 * Sets up preferences and a process-wide crash recorder when the application starts. The recorder
 * writes the stack trace, thread name and time to last_crash.txt in filesDir, and the companion
 * functions read back or delete that same file.
 */
package tv.quavetra.player

import android.app.Application
import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

class HanzApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        installCrashCatcher()
    }

    private fun installCrashCatcher() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val sw = StringWriter()
                ex.printStackTrace(PrintWriter(sw))
                val text = "الإصدار 1.0\nالخيط: ${thread.name}\nالوقت: ${Date()}\n\n$sw"
                // The text is capped at 8000 characters, and a failed write is swallowed so the
                // earlier handler below still runs.
                crashFile(this).writeText(text.take(8000))
            } catch (_: Throwable) {
                // لا نمنع إغلاق التطبيق عند فشل الحفظ.
            }
            previous?.uncaughtException(thread, ex)
        }
    }

    companion object {
        fun crashFile(app: Context) = File(app.filesDir, "last_crash.txt")

        /** النص اللي حفظناه عند آخر انهيار، أو null لو ما فيه شي. */
        fun lastCrash(app: Context): String? {
            val f = crashFile(app)
            // A zero-length file also yields null.
            return if (f.exists() && f.length() > 0) f.readText() else null
        }

        fun clearCrash(app: Context) {
            try { crashFile(app).delete() } catch (_: Exception) {}
        }
    }
}
