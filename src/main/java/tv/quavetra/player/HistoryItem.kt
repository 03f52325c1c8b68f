/*
 * Saved playback point for resuming.
 */
package tv.quavetra.player

/** A resumable item. */
data class HistoryItem(
    val key: String,
    val title: String,
    val image: String,
    val url: String,
    val seriesTitle: String,
    val positionMs: Long,
    val durationMs: Long,
    val at: Long,
) {
    /**
     * Watched fraction clamped to 0..1: 30000 of 120000 ms gives 0.25, and a zero duration gives
     * 0.
     */
    val progress: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
