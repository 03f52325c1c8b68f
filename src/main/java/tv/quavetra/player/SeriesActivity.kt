/*
 * Shows one series, found by the title passed in the launch intent, with a header, a favorite
 * toggle, a season list and the chosen season's episodes. Picking a season row sets season and
 * refilters the episode list; tapping an episode opens the player with the series logo as its
 * image. An episode with a saved playback position in Prefs shows that position instead of its
 * name. onResume refilters so those markers reflect playback done since the list was last filled.
 */
package tv.quavetra.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest

/** Series page: poster, season picker, episode list, resume markers, favorite. */
class SeriesActivity : AppCompatActivity() {

    private lateinit var epAdapter: EpisodeAdapter
    private lateinit var episodesView: RecyclerView
    private lateinit var favBtn: TextView
    private var series: Series? = null
    private var season = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        // An unknown or missing title ends the activity and leaves onCreate before any view is
        // bound; series stays null, and the early returns in paintFav and showEpisodes depend on
        // that.
        series = Repo.catalog.seriesByTitle(title) ?: run { finish(); return }
        val s = series!!

        episodesView = findViewById(R.id.episodes)
        favBtn = findViewById(R.id.favBtn)
        bindHeader(s)
        paintFav()
        favBtn.setOnClickListener { Prefs.toggleFavorite(s.key); paintFav() }

        epAdapter = EpisodeAdapter { entry ->
            PlayerActivity.open(this, entry, image = s.logo)
        }
        episodesView.adapter = epAdapter
        episodesView.layoutManager = LinearLayoutManager(this)

        // Season picker
        val seasonRows = s.seasons.map { getString(R.string.season, it) }
        findViewById<RecyclerView>(R.id.seasons).apply {
            adapter = RowAdapter { pos, _ ->
                season = s.seasons.getOrElse(pos) { 0 }
                showEpisodes()
            }.also { it.submit(seasonRows, 0) }
            layoutManager = LinearLayoutManager(this@SeriesActivity)
        }
        // submit does not call back, so season is set here to match row 0; a series with no
        // episodes has no seasons, so season is 0 and the list is empty.
        season = s.seasons.firstOrNull() ?: 0
        showEpisodes()

        episodesView.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        showEpisodes()
    }

    private fun bindHeader(s: Series) {
        val poster = findViewById<ImageView>(R.id.poster)
        findViewById<TextView>(R.id.seriesTitle).text = s.title
        findViewById<TextView>(R.id.seriesMeta).text =
            "${s.episodes.size} حلقة · ${s.seasons.size} موسم · ${s.group}"
        if (s.logo.isNotBlank()) {
            Coil.imageLoader(poster.context)
                .enqueue(ImageRequest.Builder(poster.context).data(s.logo).target(poster).build())
        }
    }

    private fun paintFav() {
        val s = series ?: return
        favBtn.text = getString(
            if (Prefs.isFavorite(s.key)) R.string.fav_remove else R.string.fav_add
        )
    }

    private fun showEpisodes() {
        val s = series ?: return
        val eps = s.episodes.filter { it.season == season }
        epAdapter.submit(eps)
    }

    companion object {
        private const val EXTRA_TITLE = "series_title"
        fun open(ctx: Context, title: String) {
            ctx.startActivity(Intent(ctx, SeriesActivity::class.java).putExtra(EXTRA_TITLE, title))
        }
    }

    private class EpisodeAdapter(
        private val onClick: (Entry) -> Unit
    ) : RecyclerView.Adapter<EpisodeAdapter.VH>() {
        private var items = listOf<Entry>()
        /**
         * Replaces the whole list and redraws every row, which also rereads each episode's stored
         * position.
         */
        fun submit(list: List<Entry>) { items = list; notifyDataSetChanged() }
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val e = items[position]
            holder.title.text = holder.itemView.context.getString(R.string.episode_n, e.episode)
            val pos = Prefs.positionOf(e.key)
            // Only a stored position above 0 swaps the episode name for the resume label.
            holder.sub.text = if (pos > 0) "توقفت عند ${fmt(pos)}" else e.name
            holder.itemView.setOnClickListener { onClick(e) }
        }
        private fun fmt(ms: Long): String {
            // For 3,725,000 ms: s=3725, h=1, m=2, sec=5, giving "1:02:05"; for 65,000 ms h is 0,
            // giving "1:05".
            val s = ms / 1000; val h = s / 3600; val m = s % 3600 / 60; val sec = s % 60
            return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
        }
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.epTitle)
            val sub: TextView = v.findViewById(R.id.epSub)
        }
    }
}
