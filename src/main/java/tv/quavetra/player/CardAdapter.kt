/*
 * Binds a list of Card values into RecyclerView rows, using a wide layout for live cards and a
 * poster layout for the rest, loading images with Coil and zooming a row while it holds focus.
 * Callers replace the whole list through submit, which redraws every row, and clicks, long clicks
 * and focus gains are passed back through the constructor callbacks with the bound card.
 */
package tv.quavetra.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load

/**
 * Poster/wide card row with focus zoom.
 */
class CardAdapter(
    private val onClick: (Card) -> Unit,
    private val onFocus: (Card) -> Unit = {},
    private val onLongClick: (Card) -> Unit = {},
) : RecyclerView.Adapter<CardAdapter.VH>() {

    companion object { const val TYPE_POSTER = 0; const val TYPE_WIDE = 1 }

    private var items: List<Card> = emptyList()

    fun submit(list: List<Card>) { items = list; notifyDataSetChanged() }

    fun itemAt(position: Int): Card? = items.getOrNull(position)

    override fun getItemCount() = items.size

    // Live cards get the wide view type, so onCreateViewHolder inflates item_card_wide for them
    // and item_card_poster for everything else.
    override fun getItemViewType(position: Int) = if (items[position].isLive) TYPE_WIDE else TYPE_POSTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layout = if (viewType == TYPE_WIDE) R.layout.item_card_wide else R.layout.item_card_poster
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val card = items[position]
        holder.title.text = card.title
        holder.subtitle.text = card.subtitle
        holder.subtitle.visibility = if (card.subtitle.isBlank()) View.GONE else View.VISIBLE
        holder.badge.visibility = if (card.isLive) View.VISIBLE else View.GONE

        // Progress is a 0..1 fraction; values at or below 0.01 hide the bar, otherwise it is
        // scaled by 100 and truncated, so 0.375 shows as 37.
        if (card.progress > 0.01f) {
            holder.progress.visibility = View.VISIBLE
            holder.progress.progress = (card.progress * 100).toInt()
        } else holder.progress.visibility = View.GONE

        if (card.image.isNotBlank()) {
            holder.poster.load(card.image) { crossfade(true) }
        } else {
            // Clearing the drawable removes any image left from the card this holder showed
            // before.
            holder.poster.setImageDrawable(null)
        }

        holder.itemView.setOnClickListener { onClick(card) }
        holder.itemView.setOnLongClickListener { onLongClick(card); true }
        // Only focus gains call onFocus, so it fires when a card is entered, not when it is left.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            val s = if (hasFocus) 1.06f else 1.0f
            v.animate().scaleX(s).scaleY(s).setDuration(130).start()
            if (hasFocus) onFocus(card)
        }
    }

    override fun onViewRecycled(holder: VH) {
        // A holder recycled while focused would otherwise keep its 1.06 zoom when rebound to
        // another card.
        holder.itemView.scaleX = 1f; holder.itemView.scaleY = 1f
        super.onViewRecycled(holder)
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.poster)
        val badge: TextView = v.findViewById(R.id.badge)
        val title: TextView = v.findViewById(R.id.title)
        val subtitle: TextView = v.findViewById(R.id.subtitle)
        val progress: ProgressBar = v.findViewById(R.id.progressBar)
    }
}
