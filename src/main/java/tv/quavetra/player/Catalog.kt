package tv.quavetra.player

/** A parsed source, split into the three lanes the UI shows. */
class Catalog(val live: List<Entry>, val movies: List<Entry>, val series: List<Series>) {

    val isEmpty get() = live.isEmpty() && movies.isEmpty() && series.isEmpty()

    /** Group lists sorted Arabic-first then alphabetical. */
    fun liveGroups() = groupsOf(live)
    fun movieGroups() = groupsOf(movies)
    /**
     * Blank group names are dropped and duplicates collapsed before sorting.
     */
    fun seriesGroups() = series.map { it.group }.filter { it.isNotBlank() }.distinct().sortedWith(ARABIC_FIRST)

    private fun groupsOf(list: List<Entry>) =
        list.map { it.group }.filter { it.isNotBlank() }.distinct().sortedWith(ARABIC_FIRST)

    /**
     * Matching ignores case, and the first match wins when titles repeat.
     */
    fun seriesByTitle(title: String) = series.firstOrNull { it.title.equals(title, true) }

    companion object {
        /** Plain comparison puts Latin before Arabic (U+0600..U+06FF); force script buckets to win. */
        val ARABIC_FIRST = Comparator<String> { a, b ->
            fun bucket(s: String) = if (s.isNotEmpty() && s[0].code in 0x0600..0x06FF) 0 else 1
            val ba = bucket(a); val bb = bucket(b)
            // Arabic-initial names sort before all others, then case-insensitively within each
            // bucket, so "أفلام" precedes "Action".
            if (ba != bb) ba - bb else a.compareTo(b, true)
        }

        val EMPTY = Catalog(emptyList(), emptyList(), emptyList())
    }
}
