/*
 * Main browse screen, reached only once a source is configured: a list of rows drives a grid of
 * cards. The current tab, the row labels and the row adapter's selected index together decide what
 * is shown. showTab rebuilds the rows for a tab, and showGrid asks Repo for the cards of the
 * current tab and row. When Repo holds no catalog yet, load fetches it in lifecycleScope and then
 * shows the remembered tab.
 */
package tv.quavetra.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import tv.quavetra.player.databinding.ActivityMainBinding

/** Browse screen: Home rows, Live / Movies / Series by group, Search, and Settings. */
class HomeActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private var tab = R.id.navHome
    private var labels = listOf<String>()
    /**
     * Picking a row only redraws the grid, because showGrid reads the adapter's own selected index
     * rather than the row passed to the callback.
     */
    private val rows = RowAdapter { _, _ -> showGrid() }
    /**
     * A long press flips the favourite flag for the card's key, then rebuilds the grid so the Home
     * favourites row shows the change at once.
     */
    private val cards = CardAdapter(onClick = ::open, onLongClick = { Prefs.toggleFavorite(it.key); showGrid() })

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a source, the setup screen replaces this one, and the return skips the inflate,
        // so b stays uninitialized; onResume checks for exactly that case.
        if (!Prefs.hasSource) {
            startActivity(Intent(this, SetupActivity::class.java)); finish(); return
        }
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.categories.layoutManager = LinearLayoutManager(this)
        b.categories.adapter = rows
        b.grid.layoutManager = GridLayoutManager(this, 5)
        b.grid.adapter = cards
        listOf(b.navHome, b.navLive, b.navMovies, b.navSeries, b.navSearch).forEach { nav ->
            nav.setOnClickListener { showTab(it.id) }
        }
        b.navSettings.setOnClickListener { startActivity(Intent(this, SetupActivity::class.java)) }
        b.retryBtn.setOnClickListener { load() }
        b.searchInput.doAfterTextChanged { if (tab == R.id.navSearch) showGrid() }
        // A catalog that Repo already holds, for example one the setup screen has just loaded, is
        // shown directly; otherwise it is fetched first.
        if (Repo.loaded) showTab(tab) else load()
    }

    override fun onResume() {
        super.onResume()
        // Redraws the grid on return from another screen, so lists such as Continue watching and
        // Favorites are rebuilt from Repo.
        if (::b.isInitialized && Repo.loaded) showGrid()
    }

    private fun load() {
        b.loadingBox.visibility = View.VISIBLE
        b.retryBtn.visibility = View.GONE
        b.loadingText.setText(R.string.loading)
        lifecycleScope.launch {
            // A stale cache forces a fresh download. Progress messages go through runOnUiThread,
            // so the label is always set on the main thread, whichever thread reports.
            val err = Repo.load(applicationContext, force = Repo.cacheIsStale(applicationContext)) { msg ->
                runOnUiThread { b.loadingText.text = msg }
            }
            // On error the message stays in the loading box, and focus moves to Retry so a remote
            // can press it straight away.
            if (err != null) {
                b.loadingText.text = err
                b.retryBtn.visibility = View.VISIBLE
                b.retryBtn.requestFocus()
                return@launch
            }
            b.loadingBox.visibility = View.GONE
            showTab(tab)
        }
    }

    private fun showTab(id: Int) {
        tab = id
        val cat = Repo.catalog
        val all = getString(R.string.all)
        // Each lane's rows are All followed by its groups; for example, live groups [News, Sports]
        // give [All, News, Sports]. Home has two fixed rows, Continue watching and then Favorites,
        // and Search has none.
        val (title, list) = when (id) {
            R.id.navLive -> R.string.tab_live to listOf(all) + cat.liveGroups()
            R.id.navMovies -> R.string.tab_movies to listOf(all) + cat.movieGroups()
            R.id.navSeries -> R.string.tab_series to listOf(all) + cat.seriesGroups()
            R.id.navSearch -> R.string.tab_search to emptyList()
            else -> R.string.tab_home to listOf(getString(R.string.continue_watching), getString(R.string.favorites))
        }
        b.pageTitle.setText(title)
        b.searchInput.visibility = if (id == R.id.navSearch) View.VISIBLE else View.GONE
        b.categories.visibility = if (id == R.id.navSearch) View.GONE else View.VISIBLE
        labels = list
        rows.submit(list)
        showGrid()
    }

    private fun showGrid() {
        // Row 0 of a lane is "all"; any other row names a group.
        val group = if (rows.selected == 0) null else labels.getOrNull(rows.selected)
        // On Home, row 0 is Continue watching and any other row is Favorites, matching the two
        // labels that showTab sets. Search ignores the row and uses the field's text.
        val list = when (tab) {
            R.id.navLive -> Repo.live(group)
            R.id.navMovies -> Repo.movies(group)
            R.id.navSeries -> Repo.series(group)
            R.id.navSearch -> Repo.search(b.searchInput.text.toString())
            else -> if (rows.selected == 0) Repo.continueWatching() else Repo.favorites()
        }
        cards.submit(list)
        b.emptyText.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun open(card: Card) {
        val series = card.series
        val entry = card.entry
        // A series card opens the series screen by title, and an entry card starts playback; a
        // card with neither does nothing.
        if (series != null) SeriesActivity.open(this, series.title)
        else if (entry != null) PlayerActivity.open(this, entry, card.image)
    }
}
