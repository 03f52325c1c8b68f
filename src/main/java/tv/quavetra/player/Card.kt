package tv.quavetra.player

/** One poster card in a shelf. [entry]/[series] carry the source object. */
data class Card(
    val key: String,
    val title: String,
    val subtitle: String,
    val image: String,
    val isLive: Boolean,
    val entry: Entry?,
    val series: Series?,
    val progress: Float = 0f,
)
