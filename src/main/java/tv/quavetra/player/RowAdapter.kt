/*
 * Shows a list of strings with one row marked selected and reports selection changes through
 * onSelect. submit replaces the data and sets the starting row without calling back. select
 * redraws the old and new rows and then calls back. Binding sends both focus gain and click to
 * select, so moving focus onto a row also selects it.
 */
package tv.quavetra.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Single-select list of text rows. */
class RowAdapter(
    private val onSelect: (position: Int, label: String) -> Unit
) : RecyclerView.Adapter<RowAdapter.VH>() {

    private var items = listOf<String>()
    var selected = 0
        private set

    fun submit(list: List<String>, select: Int = 0) {
        items = list
        // Clamps into the index range, e.g. select 7 on 3 items gives 2; for an empty list the
        // upper bound is 0, so selected becomes 0.
        selected = select.coerceIn(0, (list.size - 1).coerceAtLeast(0))
        notifyDataSetChanged()
    }

    fun select(position: Int) {
        // Reselecting the current row or passing an index outside the list does nothing and fires
        // no callback; this includes RecyclerView.NO_POSITION from a holder that is no longer
        // bound.
        if (position == selected || position !in items.indices) return
        val old = selected
        selected = position
        notifyItemChanged(old)
        notifyItemChanged(position)
        onSelect(position, items[position])
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.text.text = items[position]
        holder.text.isSelected = position == selected
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) select(holder.bindingAdapterPosition)
        }
        holder.itemView.setOnClickListener { select(holder.bindingAdapterPosition) }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.rowText)
    }
}
