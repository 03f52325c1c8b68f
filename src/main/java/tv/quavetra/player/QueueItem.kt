package tv.quavetra.player

// item de la cola de reproducción
data class QueueItem(
  val url: String, val title: String,
  val image: String, val key: String,
  val titleLogo: String, val backdrop: String, val label: String,
  val short: String = ""
)
