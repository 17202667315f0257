package tv.soldefen.desktop.player

/**
 * What kind of clip is being played.
 */
enum class ClipKind { FEATURE, PREROLL, TRAILER }
