/*
 * Lists three content types: LIVE, MOVIE and EPISODE.
 */
package tv.quavetra.player

enum class Kind { LIVE, MOVIE, EPISODE }
