/*
 * Stores the interface language in the hanz_ui preferences and applies it by building a context
 * whose configuration uses that locale and its layout direction. Reads fall back to ar on any
 * error.
 */
package tv.quavetra.player

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object Lang {
    private const val PREFS = "hanz_ui"
    private const val KEY = "lang"

    fun code(ctx: Context): String = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "ar") ?: "ar"
    } catch (_: Exception) { "ar" }

    fun set(ctx: Context, c: String) {
        // Any code not starting with en is stored as ar.
        val v = if (c.startsWith("en")) "en" else "ar"
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, v).apply()
        } catch (_: Exception) { /* لا ننهار */ }
    }

    /**
     * يُلفّ سياق الأساس بالإعداد المعتمد. في حال حصل أي خطأ يُرجع السياق كما هو.
     */
    fun wrap(base: Context): Context {
        return try {
            val locale = Locale(code(base))
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale)
            config.setLayoutDirection(locale)
            // Only the returned context carries the chosen locale, while the JVM default stays
            // pinned to US.
            Locale.setDefault(Locale.US)
            base.createConfigurationContext(config)
        } catch (_: Exception) {
            base
        }
    }
}
