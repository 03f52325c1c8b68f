package tv.quavetra.player

/** A single playable/open-able catalog item. */
data class Entry(
    val id: String,
    val name: String,
    val url: String,
    val logo: String,
    val group: String,
    val tvgId: String,
    val kind: Kind,
    val seriesTitle: String = "",   // kind == EPISODE only
    val season: Int = 0,
    val episode: Int = 0,
) {
    /** Stable key: episodes by series, season and episode; everything else by URL. */
    val key: String
        get() = when (kind) {
            // Episode keys ignore the URL and lowercase the title, so "Show" S1 E3 always gives
            // "e:show:1x3".
            Kind.EPISODE -> "e:${seriesTitle.lowercase()}:${season}x$episode"
            else -> "u:$url"
        }

    /** "S1 · E3" style label for the episode info line. */
    val episodeLabel: String get() = "س$season · ح$episode"
}
