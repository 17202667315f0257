/*
 * Names a fixed set of seven icon kinds; RailLook holds one of them.
 */
package tv.soldefen.desktop.ui

enum class RailIconKind { HOME, SEARCH, MOVIE, TV, MIC, FOLDER, GEAR }
