/*
 * Keeps the player's server and source settings, adult-content flag, favourites and watch history
 * in one private SharedPreferences file. init must run before any other member is used, because
 * every accessor reads the lateinit sp. Setters normalise input by trimming, dropping trailing
 * slashes and sometimes adding an http prefix, then write asynchronously with apply. Favourites
 * are a string set that is copied on every read. History is one JSON array string that is read
 * whole, changed, sorted newest first and rewritten with at most 60 entries.
 */
package tv.quavetra.player

import android.content.Context
import android.content.SharedPreferences
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** ========== PERSISTENCIA: servidor, favoritos e historial (SharedPreferences) ========== */
object Prefs {
  private const val FILE = "hanz_tv"

  private const val K_SERVER = "server_url"
  var serverUrl: String
    get() = sp.getString(K_SERVER, "") ?: ""
    set(v) {
      var u = v.trim().trimEnd('/')
      if (u.isNotEmpty() && !u.startsWith("http")) u = "http://$u"
      sp.edit().putString(K_SERVER, u).apply()
    }
  val hasServer get() = serverUrl.isNotBlank()

  private const val K_TYPE = "src_type"
  private const val K_M3U  = "src_m3u"
  private const val K_HOST = "src_host"
  private const val K_USER = "src_user"
  private const val K_PASS = "src_pass"
  private const val K_ADULT = "hide_adult"
  var hideAdult: Boolean
    get() = sp.getBoolean(K_ADULT, true)
    set(v) = sp.edit().putBoolean(K_ADULT, v).apply()
  private const val K_CACHE_AT = "cache_at"

  var sourceType: String
    get() = sp.getString(K_TYPE, "") ?: ""
    set(v) = sp.edit().putString(K_TYPE, v).apply()
  var m3uUrl: String
    get() = sp.getString(K_M3U, "") ?: ""
    set(v) = sp.edit().putString(K_M3U, v.trim()).apply()
  var xHost: String
    get() = sp.getString(K_HOST, "") ?: ""
    set(v) = sp.edit().putString(K_HOST, v.trim().trimEnd('/')).apply()
  var xUser: String
    get() = sp.getString(K_USER, "") ?: ""
    set(v) = sp.edit().putString(K_USER, v.trim()).apply()
  var xPass: String
    get() = sp.getString(K_PASS, "") ?: ""
    set(v) = sp.edit().putString(K_PASS, v.trim()).apply()
  var cachedAt: Long
    get() = sp.getLong(K_CACHE_AT, 0L)
    set(v) = sp.edit().putLong(K_CACHE_AT, v).apply()

  /**
   * An empty type means a plain M3U source, which needs only a URL; otherwise only "xtream" with a
   * host and a user counts, and the password may be blank.
   */
  val hasSource get() = if (sourceType.isEmpty()) m3uUrl.isNotBlank()
                        else sourceType == "xtream" && xHost.isNotBlank() && xUser.isNotBlank()

  /** URL de la lista M3U (m3u directo o get.php de Xtream) */
  fun playlistUrl(): String = when (sourceType) {
    "" -> m3uUrl
    "xtream" -> {
      val h = xHost.let { if (it.startsWith("http")) it else "http://$it" }.trimEnd('/')
      "$h/get.php?username=${enc(xUser)}&password=${enc(xPass)}&type=m3u_plus&output=ts"
    }
    else -> ""
  }

  private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

  fun clearSource() { sp.edit().remove(K_TYPE).remove(K_M3U).remove(K_HOST).remove(K_USER).remove(K_PASS).remove(K_CACHE_AT).apply() }
  /**
   * Reading sp before init throws UninitializedPropertyAccessException.
   */
  private lateinit var sp: SharedPreferences

  fun init(ctx: Context) {
    sp = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
  }

  // ---------- FAVORITOS ----------
  private const val K_FAVS = "favorites"
  /**
   * The set returned by getStringSet must not be modified in place, so callers always work on this
   * fresh HashSet copy.
   */
  private fun favSet(): MutableSet<String> =
    HashSet(sp.getStringSet(K_FAVS, emptySet()) ?: emptySet())

  fun isFavorite(key: String) = favSet().contains(key)

  fun toggleFavorite(key: String): Boolean {
    val s = favSet()
    // Returns the new state: true if the key was just added, false if it was just removed.
    val nowFav = if (s.contains(key)) { s.remove(key); false } else { s.add(key); true }
    sp.edit().putStringSet(K_FAVS, s).apply()
    return nowFav
  }

  fun favoriteKeys(): Set<String> = favSet()

  // ---------- HISTORIAL / RESUME ----------
  private const val K_HIST = "history"
  private const val HISTORY_MAX = 60

  fun history(): List<HistoryItem> {
    val out = ArrayList<HistoryItem>()
    // Malformed JSON is swallowed, so the entries parsed before the error are kept; missing fields
    // become "" or 0.
    try {
      val arr = JSONArray(sp.getString(K_HIST, "[]") ?: "[]")
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        out.add(
          HistoryItem(
            key = o.optString("key"),
            title = o.optString("title"),
            image = o.optString("image"),
            url = o.optString("url"),
            seriesTitle = o.optString("seriesTitle"),
            positionMs = o.optLong("positionMs"),
            durationMs = o.optLong("durationMs"),
            at = o.optLong("at")
          )
        )
      }
    } catch (_: Exception) { }
    // Ordenar por más recientes primero (independiente del orden en disco).
    out.sortByDescending { it.at }
    return out
  }

  /** Posición guardada para una obra (0 si no hay). */
  fun positionOf(key: String): Long =
    history().firstOrNull { it.key == key }?.positionMs ?: 0L

  /** Guarda/actualiza el progreso. Solo se guarda pasados los 30s.
   *  Si el usuario terminó casi todo (<90s restantes) se borra del historial. */
  fun saveProgress(
    key: String, title: String, image: String, url: String,
    seriesTitle: String, positionMs: Long, durationMs: Long
  ) {
    if (key.isBlank()) return
    // The key is always removed first, so a call with a short position deletes any earlier entry
    // instead of keeping it.
    val list = history().filter { it.key != key }.toMutableList()
    // With durationMs 600000, a position of 550000 is past 510000, so the entry is dropped. A
    // duration of 0 means unknown and is never near the end.
    val nearEnd = durationMs > 0 && positionMs > durationMs - 90_000
    if (positionMs > 30_000 && !nearEnd) {
      list.add(
        0, HistoryItem(
          key, title, image, url, seriesTitle,
          positionMs, durationMs, System.currentTimeMillis()
        )
      )
    }
    writeHistory(list)
  }

  fun clearHistory() = sp.edit().remove(K_HIST).apply()

  private fun writeHistory(list: List<HistoryItem>) {
    val arr = JSONArray()
    // The new entry has the current time as its "at" value, so it sorts first and survives the
    // 60-entry cap.
    list.sortedByDescending { it.at }.take(HISTORY_MAX).forEach { h ->
      arr.put(
        JSONObject()
          .put("key", h.key).put("title", h.title).put("image", h.image)
          .put("url", h.url).put("seriesTitle", h.seriesTitle)
          .put("positionMs", h.positionMs).put("durationMs", h.durationMs).put("at", h.at)
      )
    }
    sp.edit().putString(K_HIST, arr.toString()).apply()
  }
}
