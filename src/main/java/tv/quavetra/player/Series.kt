package tv.quavetra.player

/** A TV series: its episodes and the seasons they belong to. */
class Series(val title: String, var logo: String, var group: String) {
    val episodes = ArrayList<Entry>()

    /**
     * The title is lowercased, so titles that differ only in case share one key.
     */
    val key get() = "s:" + title.lowercase()

    /**
     * Distinct season numbers in ascending order, rebuilt on every read.
     */
    val seasons: List<Int>
        get() = episodes.map { it.season }.distinct().sorted()
}
